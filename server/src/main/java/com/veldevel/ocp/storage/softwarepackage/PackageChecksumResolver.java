/*
 * Picks which checksum to trust for a package or stored object, turning its SHA-1 and SHA-256
 * strings into one ResolvedChecksum. The meta overloads pull both strings and delegate to the
 * string versions, which differ only in which algorithm they try first. When both strings are
 * blank, either order fails with FILE_PACKAGE_CHECKSUM_MISSING.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.common.util.hash.ChecksumAlgorithm;
import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import org.apache.commons.lang3.StringUtils;

public final class PackageChecksumResolver {
    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private PackageChecksumResolver() {}

    public static ResolvedChecksum resolve(SoftwarePackageMeta softwarePackageMeta) {
        return resolve(softwarePackageMeta.getSha1(), softwarePackageMeta.getSha256());
    }

    public static ResolvedChecksum resolve(ObjectStorageMeta objectStorageMeta) {
        return resolve(objectStorageMeta.getSha1(), objectStorageMeta.getSha256());
    }

    /**
     * SHA-256 wins when both are present, and blank counts as missing, so sha256 "  " with sha1
     * "ab12" yields SHA1 with ab12.
     */
    public static ResolvedChecksum resolve(String sha1, String sha256) {
        if (StringUtils.isNotBlank(sha256)) {
            return new ResolvedChecksum(ChecksumAlgorithm.SHA256, sha256);
        } else if (StringUtils.isNotBlank(sha1)) {
            return new ResolvedChecksum(ChecksumAlgorithm.SHA1, sha1);
        } else {
            throw ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_CHECKSUM_MISSING);
        }
    }

    public static ResolvedChecksum resolvePreferSha1(SoftwarePackageMeta softwarePackageMeta) {
        return resolvePreferSha1(softwarePackageMeta.getSha1(), softwarePackageMeta.getSha256());
    }

    /**
     * Mirrors resolve with SHA-1 first: given both values it returns SHA1, falling back to SHA256
     * only when sha1 is blank.
     */
    public static ResolvedChecksum resolvePreferSha1(String sha1, String sha256) {
        if (StringUtils.isNotBlank(sha1)) {
            return new ResolvedChecksum(ChecksumAlgorithm.SHA1, sha1);
        } else if (StringUtils.isNotBlank(sha256)) {
            return new ResolvedChecksum(ChecksumAlgorithm.SHA256, sha256);
        } else {
            throw ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_CHECKSUM_MISSING);
        }
    }
}
