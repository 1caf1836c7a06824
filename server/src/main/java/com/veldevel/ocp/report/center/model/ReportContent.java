/*
 * Holds report data as lists of column-to-value maps, with one list for detail rows and one for
 * segment rows.
 */
package com.veldevel.ocp.report.center.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportContent {

    /**
     * Starts as an empty list, so the no-argument constructor never leaves it null.
     */
    List<Map<String, Object>> details = new ArrayList<>();
    List<Map<String, Object>> segmentDetails = new ArrayList<>();
}
