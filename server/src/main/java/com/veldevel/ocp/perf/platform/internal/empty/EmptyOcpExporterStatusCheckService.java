/*
 * Tracks no exporter status: marking an exporter active or inactive changes nothing, and both
 * checks report zero exporters changed, whatever now value is given.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.monitor.model.OcpExporterAddr;
import com.veldevel.ocp.service.facade.OcpExporterStatusCheckService;

public class EmptyOcpExporterStatusCheckService implements OcpExporterStatusCheckService {

    @Override
    public void markActive(long now, OcpExporterAddr ocpExporterAddr) {
        
    }

    @Override
    public void markInactive(long now, OcpExporterAddr ocpExporterAddr) {
        
    }

    @Override
    public int checkActive(long now) {
        return 0;
    }

    @Override
    public int checkInactive() {
        return 0;
    }
}
