package com.veldevel.ocp.core.constant.file;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum FileType {

    OB_SERVER_INSTALL_PACKAGE, OBPROXY_INSTALL_PACKAGE, OCP_AGENT_INSTALL_PACKAGE, BINLOG_SERVICE_INSTALL_PACKAGE, LOG_SERVICE_INSTALL_PACKAGE, OB_CLIENT_INSTALL_PACKAGE, OTHER;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static FileType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (FileType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown FileType: " + value);
    }

}
