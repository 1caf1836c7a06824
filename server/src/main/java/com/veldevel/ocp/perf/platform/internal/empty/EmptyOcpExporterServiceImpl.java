/*
 * Acts as an exporter registry with no entries. Registration returns null, and every offline,
 * active and inactive call reports zero rows. The health check answers false, and each listing or
 * id lookup returns null. No state is kept, so an exporter registered here is never returned by
 * fetchAll.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;
import java.util.Set;

public class EmptyOcpExporterServiceImpl implements OcpExporterService {

    @Override
    public OcpExporterAddr register(OcpExporterAddr ocpExporterAddr) {
        return null;
    }

    @Override
    public void offline(OcpExporterAddr ocpExporterAddr) {
        
    }

    @Override
    public int offlineByIp(String ip) {
        return 0;
    }

    @Override
    public int offlineByHostId(Long id) {
        return 0;
    }

    @Override
    public boolean healthCheck(OcpExporterAddr exporterAddr) {
        // False for every address, so each exporter checked here appears unhealthy.
        return false;
    }

    @Override
    public List<OcpExporterAddr> filterEnabledAddress(List<OcpExporterAddr> ocpExporterAddrList) {
        // Null rather than a filtered copy, even when every address in the input is enabled.
        return null;
    }

    @Override
    public List<OcpExporterAddr> fetchAllInactive() {
        return null;
    }

    @Override
    public int active(Long id) {
        return 0;
    }

    @Override
    public int inactive(Long id) {
        return 0;
    }

    @Override
    public List<OcpExporterAddr> fetchAll() {
        return null;
    }

    @Override
    public List<OcpExporterAddr> fetchAllByType(ExporterType type) {
        return null;
    }

    @Override
    public Set<Long> getAllExporterIdsWithSwitchOn() {
        return null;
    }

    @Override
    public List<OcpExporterAddr> getExporterByExporterIds(List<Long> id) {
        return null;
    }
}
