/*
 * Checks Version ordering and parsing: dotted parts compare as numbers, a missing fourth part
 * equals zero, and the build number after the hyphen breaks ties only in the full comparison,
 * never in the short one.
 */
package com.veldevel.ocp.common.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void threeAndFourPartVersionsCompareByNumbers() {
        assertTrue(new Version("3.2.9").compareTo(new Version("3.3.0")) < 0);
        assertTrue(new Version("3.3.0").compareTo(new Version("4.1.0.0")) < 0);
        // 10 beats 9 numerically even though "10" sorts before "9" as text.
        assertTrue(new Version("4.10.0.0").compareTo(new Version("4.9.9.9")) > 0);
        // The three-part form counts as if padded with a trailing 0.
        assertEquals(0, new Version("4.1.0").compareTo(new Version("4.1.0.0")));
    }

    @Test
    void buildNumberBreaksTiesOnlyInFullCompare() {
        assertTrue(Version.compareFullVersion("4.0.1-200", "4.0.1-100") > 0);
        assertEquals(0, Version.compareShortVersion("4.0.1-200", "4.0.1-100"));
        // Short versions compare first, so 4.0.0 loses to 4.1.0 despite its larger build number.
        assertTrue(Version.compareFullVersion("4.0.0-999", "4.1.0-1") < 0);
    }

    @Test
    void partsOfAFullVersion() {
        Version v = new Version("4.2.1.0-100000012023");
        assertEquals("4.2.1.0", v.getShortVersion());
        assertEquals(100000012023L, v.getBuildNumber());
        assertEquals("4.2.1.0-100000012023", v.getFullVersion());
        // The two-argument constructor joins the short version and build number with a hyphen.
        assertEquals("4.2.1.0-7", new Version("4.2.1.0", 7L).getFullVersion());
    }
}
