package com.veldevel.ocp.core.info;

import org.springframework.stereotype.Component;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.rpm.RpmUtils;

/**
 * What the edition of this build allows.
 */
@Component
public class OcpRestrictions {

    private final OcpBuildInfo ocpBuildInfo;

    public OcpRestrictions(OcpBuildInfo ocpBuildInfo) {
        this.ocpBuildInfo = ocpBuildInfo;
    }

    /**
     * The binlog package must be the one of this edition: the enterprise package on ENTERPRISE, the CE package
     * on COMMUNITY.
     */
    public void validateBinlogSupported(String rpmName) {
        ExceptionUtils.illegalArgs(RpmParser.isValidRpmPackageName(rpmName), ErrorCodes.FILE_PACKAGE_NAME_INVALID,
                rpmName);
        String packageName = RpmParser.getPackageName(rpmName);
        String expected = ocpBuildInfo.getEdition() == OcpEdition.ENTERPRISE ? RpmUtils.getBinlogPackageName()
                : RpmUtils.getBinlogCePackageName();
        ExceptionUtils.illegalArgs(expected.equals(packageName), ErrorCodes.FILE_PACKAGE_NAME_INVALID, rpmName);
    }
}
