/*
 * Checks that enableGenerateSnapshot needs the global flag and, with it on and the list c1,c2,
 * admits listed names and a null name but refuses c3; with the flag off, even listed c1 is
 * refused.
 */
package com.veldevel.ocp.perf.sql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The snapshot switch: the global flag first, then the cluster white list.
 */
class SnapshotPropertiesTest {

    @Test
    void globalSwitchThenWhiteList() {
        SnapshotProperties properties = new SnapshotProperties();
        properties.setEnableGenerateSnapshot(true);
        properties.setWhiteListString("c1,c2");
        assertTrue(properties.enableGenerateSnapshot("c2"));
        assertFalse(properties.enableGenerateSnapshot("c3"));
        assertTrue(properties.enableGenerateSnapshot(null));

        properties.setEnableGenerateSnapshot(false);
        assertFalse(properties.enableGenerateSnapshot("c1"));
    }
}
