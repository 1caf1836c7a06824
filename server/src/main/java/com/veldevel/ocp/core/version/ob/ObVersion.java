/*
 * Wraps the version string of a cluster and reads its first three numeric parts by position, 0, 1
 * and 2, through the inherited part method.
 */
package com.veldevel.ocp.core.version.ob;

import com.veldevel.ocp.common.version.Version;

/**
 * A cluster version, e.g. "4.2.1.0-100000012023" (major.minor.patch.hotfix-build) or "3.2.4".
 */
public class ObVersion extends Version {

    public ObVersion(String version) {
        super(version);
    }

    public int getMajorVersion() {
        return part(0);
    }

    public int getMinorVersion() {
        return part(1);
    }

    public int getPatchVersion() {
        return part(2);
    }
}
