/*
 * Groups a report's id, name and content with a template path, replacement keywords and bucket
 * name for storing it.
 */
package com.veldevel.ocp.perf.ash.param;

import lombok.Builder;

@Builder
public class StoreReportParam {
    public Long reportId;
    public String reportName;
    public String reportValue;
    public String templatePath;
    public String replaceKeyWords;
    public String ossBucketName;
}
