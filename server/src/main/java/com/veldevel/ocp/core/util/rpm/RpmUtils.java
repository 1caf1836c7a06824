/*
 * Keeps the binlog package names and the default OS string, and maps a package name to the
 * FileType of the software it installs. fileTypeOf tests a fixed set of names in turn and falls
 * back to OTHER, so a new kind of package needs a new branch here before the parsers can report
 * it.
 */
package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.core.constant.file.FileType;

/**
 * Package names of the software the platform installs.
 */
public final class RpmUtils {

    private static final String BINLOG_PACKAGE_NAME = "obbinlog";
    private static final String BINLOG_CE_PACKAGE_NAME = "obbinlog-ce";
    private static final String DEFAULT_OS = "el7";

    private RpmUtils() {}

    public static String getBinlogPackageName() {
        return BINLOG_PACKAGE_NAME;
    }

    public static String getBinlogCePackageName() {
        return BINLOG_CE_PACKAGE_NAME;
    }

    public static String getDefaultOs() {
        return DEFAULT_OS;
    }

    /** The kind of software a package name stands for; OTHER for names the platform does not install. */
    public static FileType fileTypeOf(String packageName) {
        // A null name gives OTHER rather than failing.
        if (packageName == null) {
            return FileType.OTHER;
        }
        // For most kinds a name counts when it equals the base name or starts with it followed by
        // "-", so "oceanbase-ce" counts but "oceanbasex" does not.
        if (packageName.equals("oceanbase") || packageName.startsWith("oceanbase-")) {
            return FileType.OB_SERVER_INSTALL_PACKAGE;
        }
        if (packageName.equals("obproxy") || packageName.startsWith("obproxy-")) {
            return FileType.OBPROXY_INSTALL_PACKAGE;
        }
        if (packageName.equals("ocp-agent") || packageName.startsWith("ocp-agent-")) {
            return FileType.OCP_AGENT_INSTALL_PACKAGE;
        }
        // Binlog names are matched only exactly, so "obbinlog-ce" counts but any other name
        // starting with "obbinlog-" falls through to OTHER.
        if (packageName.equals(BINLOG_PACKAGE_NAME) || packageName.equals(BINLOG_CE_PACKAGE_NAME)) {
            return FileType.BINLOG_SERVICE_INSTALL_PACKAGE;
        }
        if (packageName.equals("oblogservice") || packageName.startsWith("oblogservice-")) {
            return FileType.LOG_SERVICE_INSTALL_PACKAGE;
        }
        if (packageName.equals("obclient") || packageName.startsWith("obclient-")) {
            return FileType.OB_CLIENT_INSTALL_PACKAGE;
        }
        return FileType.OTHER;
    }
}
