package com.veldevel.ocp.service.facade;

import com.veldevel.ocp.monitor.model.OcpExporterAddr;

/**
 * Tracks which metric exporters answer.
 */
public interface OcpExporterStatusCheckService {

    void markActive(long now, OcpExporterAddr ocpExporterAddr);

    void markInactive(long now, OcpExporterAddr ocpExporterAddr);

    /** Number of exporters that became active. */
    int checkActive(long now);

    /** Number of exporters that became inactive. */
    int checkInactive();
}
