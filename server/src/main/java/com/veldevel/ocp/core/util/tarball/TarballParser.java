/*
 * Parses name-version-build.os.arch.tar.gz file names into the same RpmPackageInfo the rpm parser
 * fills, so callers can treat both kinds alike, with the type taken from RpmUtils.fileTypeOf on
 * the name. isTarballPackage tests only the extension, isValidTarballPackageName the whole
 * pattern, and the support check also requires a known software kind.
 */
package com.veldevel.ocp.core.util.tarball;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.veldevel.ocp.core.constant.compute.LseMark;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmUtils;

/**
 * Parses tarball package names of the form name-version-build.os.arch.tar.gz.
 */
public final class TarballParser {

    private static final String EXTENSION = ".tar.gz";
    private static final Pattern TARBALL_NAME = Pattern.compile(
            "^(?<name>[A-Za-z0-9_+.-]+?)-(?<version>\\d+(?:\\.\\d+)+)-(?<build>[A-Za-z0-9_]+)"
                    + "\\.(?<os>[A-Za-z0-9_]+)\\.(?<arch>[A-Za-z0-9_]+)\\.tar\\.gz$");

    private TarballParser() {}

    public static boolean isTarballPackage(String fileName) {
        return fileName != null && fileName.endsWith(EXTENSION);
    }

    public static boolean isValidTarballPackageName(String fileName) {
        return fileName != null && TARBALL_NAME.matcher(fileName).matches();
    }

    /** Valid, and of software the platform installs. */
    public static boolean isValidAndSupportTarballPackageName(String fileName) {
        // An invalid name, or a valid name of software that fileTypeOf does not know, gives false.
        return parseOptional(fileName).map(i -> i.getType() != FileType.OTHER).orElse(false);
    }

    public static Optional<RpmPackageInfo> parseOptional(String fileName) {
        if (fileName == null) {
            return Optional.empty();
        }
        Matcher m = TARBALL_NAME.matcher(fileName);
        if (!m.matches()) {
            return Optional.empty();
        }
        // lseMark is always NONE for tarballs.
        return Optional.of(RpmPackageInfo.builder()
                .name(m.group("name"))
                .version(m.group("version"))
                .buildNumber(m.group("build"))
                .lseMark(LseMark.NONE)
                .operatingSystem(m.group("os"))
                .architecture(m.group("arch"))
                .type(RpmUtils.fileTypeOf(m.group("name")))
                .build());
    }
}
