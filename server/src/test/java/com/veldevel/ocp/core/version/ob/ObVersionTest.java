/*
 * Checks how ObVersion splits a version string into major, minor and patch numbers, the four-part
 * short version and the build number after the dash, and how three-part and four-part versions
 * compare.
 */
package com.veldevel.ocp.core.version.ob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ObVersionTest {

    @Test
    void partsAndOrderOfThreeAndFourPartVersions() {
        ObVersion v = new ObVersion("4.2.1.0-100000012023");
        assertEquals(4, v.getMajorVersion());
        assertEquals(2, v.getMinorVersion());
        assertEquals(1, v.getPatchVersion());
        assertEquals("4.2.1.0", v.getShortVersion());
        assertEquals(100000012023L, v.getBuildNumber());
        assertTrue(new ObVersion("3.2.4").compareTo(new ObVersion("4.0.0.0")) < 0);
        assertTrue(new ObVersion("4.2.1.1").compareTo(new ObVersion("4.2.1")) > 0);
    }
}
