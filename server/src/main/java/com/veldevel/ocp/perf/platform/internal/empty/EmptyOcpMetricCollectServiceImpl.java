/*
 * Collects no metrics: both entry points return at once, reading neither the exporter address nor
 * the collection timestamp.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.monitor.OcpMetricCollectService;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

public class EmptyOcpMetricCollectServiceImpl implements OcpMetricCollectService {

    @Override
    public void collect(OcpExporterAddr exporter, long collectAt) {
        
    }

    @Override
    public void collectIntervalMetricData(OcpExporterAddr exporter, long collectAt) {
        
    }
}
