package com.veldevel.ocp.core.util.rpm;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.compute.LseMark;

/**
 * Parses rpm file names of the form name-version-build.os.arch.rpm, e.g.
 * obproxy-4.1.2.0-20231120171116.el7.x86_64.rpm (name may hold '-', version is dotted digits).
 */
public final class RpmParser {

    static final Pattern RPM_NAME = Pattern.compile(
            "^(?<name>[A-Za-z0-9_+.-]+?)-(?<version>\\d+(?:\\.\\d+)+)-(?<build>[A-Za-z0-9_]+)"
                    + "\\.(?<os>[A-Za-z0-9_]+)(?:\\.(?<lse>lse))?\\.(?<arch>x86_64|aarch64|noarch|i686|[A-Za-z0-9_]+)"
                    + "\\.rpm$");

    private RpmParser() {}

    public static boolean isRpmPackage(String fileName) {
        return fileName != null && fileName.endsWith(".rpm");
    }

    public static boolean isValidRpmPackageName(String fileName) {
        return fileName != null && RPM_NAME.matcher(fileName).matches();
    }

    /** The package info of a file name; empty when the name is not a valid rpm name. */
    public static Optional<RpmPackageInfo> parseOptional(String fileName) {
        if (fileName == null) {
            return Optional.empty();
        }
        Matcher m = RPM_NAME.matcher(fileName);
        if (!m.matches()) {
            return Optional.empty();
        }
        return Optional.of(RpmPackageInfo.builder()
                .name(m.group("name"))
                .version(m.group("version"))
                .buildNumber(m.group("build"))
                .lseMark(m.group("lse") == null ? LseMark.NONE : LseMark.LSE)
                .operatingSystem(m.group("os"))
                .architecture(m.group("arch"))
                .type(RpmUtils.fileTypeOf(m.group("name")))
                .build());
    }

    /** As {@link #parseOptional(String)}; the stored file's path is not needed, the name tells all. */
    public static Optional<RpmPackageInfo> parseOptional(String fileName, String absolutePath) {
        return parseOptional(fileName);
    }

    private static RpmPackageInfo parse(String fileName) {
        return parseOptional(fileName)
                .orElseThrow(() -> new IllegalArgumentException("invalid rpm package name: " + fileName));
    }

    public static String getPackageName(String fileName) {
        return parse(fileName).getName();
    }

    public static String getOperatingSystem(String fileName) {
        return parse(fileName).getOperatingSystem();
    }

    /** version-build of the package as a Version, e.g. 4.1.2.0-20231120171116. */
    public static Version getVersion(String fileName) {
        RpmPackageInfo info = parse(fileName);
        return new Version(info.getVersion() + "-" + info.getBuildNumber());
    }

    public static Version getObproxyVersion(String fileName) {
        return getVersion(fileName);
    }
}
