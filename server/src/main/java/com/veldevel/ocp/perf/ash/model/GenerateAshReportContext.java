package com.veldevel.ocp.perf.ash.model;

/**
 * The window of one ASH report, in microseconds.
 */
public class GenerateAshReportContext {

    public final Long beginTimeUs;
    public final Long endTimeUs;

    public GenerateAshReportContext(Long beginTimeUs, Long endTimeUs) {
        this.beginTimeUs = beginTimeUs;
        this.endTimeUs = endTimeUs;
    }
}
