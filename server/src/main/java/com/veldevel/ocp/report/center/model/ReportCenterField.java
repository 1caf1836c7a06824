package com.veldevel.ocp.report.center.model;

import lombok.Data;

/**
 * A field a report can show: its key and its name in the caller's language.
 */
@Data
public class ReportCenterField {

    private String key;
    private String name;
}
