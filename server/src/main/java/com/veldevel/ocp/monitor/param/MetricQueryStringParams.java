/*
 * Holds three unparsed strings together; Lombok supplies accessors, equality, a builder and both
 * constructors.
 */
package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryStringParams {
    /**
     * Fields left unset by the builder or no-argument constructor stay null.
     */
    private String metricsStr;
    private String groupByLabelsStr;
    private String labelsStr;
}
