/*
 * Declares a Long lookup that takes a fallback value, and a String version comment lookup.
 */
package com.veldevel.ocp.perf.data.access.sql;

public interface CommonAccess {

    Long foundRowsOrElse(Long defaultValue);

    /**
     * ob version comment
     */
    String getVersionComment();

}
