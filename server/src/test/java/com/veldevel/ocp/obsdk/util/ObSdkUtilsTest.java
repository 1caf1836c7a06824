/*
 * Unit tests of ObSdkUtils version comparison and of parsing the version number out of a version
 * comment.
 */
package com.veldevel.ocp.obsdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ObSdkUtilsTest {

    @Test
    void versionAfterIsInclusiveAndNumeric() {
        // versionAfter includes equality, compares each dotted part as a number (10 beats 2), and
        // accepts versions with fewer parts. An empty string yields false, while a non-numeric
        // string throws. versionBefore is strict, so equal versions give false.
        assertTrue(ObSdkUtils.versionAfter("4.0.0.0", "4.0.0.0"));
        assertTrue(ObSdkUtils.versionAfter("4.10.0.0", "4.2.0.0"));
        assertTrue(ObSdkUtils.versionAfter("4.2.1", "4.2.0.0"));
        assertFalse(ObSdkUtils.versionAfter("3.2.4.5", "4.0.0.0"));
        assertFalse(ObSdkUtils.versionAfter("", "4.0.0.0"));
        assertTrue(ObSdkUtils.versionBefore("3.2.4.5", "4.0.0.0"));
        assertFalse(ObSdkUtils.versionBefore("4.0.0.0", "4.0.0.0"));
        assertThrows(IllegalArgumentException.class, () -> ObSdkUtils.versionAfter("abc", "1.3.0"));
    }

    @Test
    void parseVersionCommentTakesTheVersionNumber() {
        // Picks the dotted number following the product name; text with no version number gives
        // null.
        assertEquals("4.2.1.0", ObSdkUtils.parseVersionComment(
                "OceanBase 4.2.1.0 (r100000122023082316-91e3b1d) (Built Aug 23 2023 16:57:34)"));
        assertEquals(null, ObSdkUtils.parseVersionComment("no version"));
    }
}
