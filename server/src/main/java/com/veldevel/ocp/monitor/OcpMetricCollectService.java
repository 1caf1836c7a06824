/*
 * Contract for pulling metrics from one exporter at a given collection time, either as one pass or
 * as interval data.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.OcpExporterAddr;

public interface OcpMetricCollectService {

    void collect(OcpExporterAddr exporter, long collectAt);

    void collectIntervalMetricData(OcpExporterAddr exporter, long collectAt);
}
