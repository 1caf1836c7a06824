/*
 * Contract for the registry of metric exporter endpoints: register them, take them offline by
 * address, IP or host, activate or deactivate them by id, check their health, and look them up by
 * type or id.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;
import java.util.Set;

public interface OcpExporterService {

    OcpExporterAddr register(OcpExporterAddr ocpExporterAddr);

    void offline(OcpExporterAddr ocpExporterAddr);

    int offlineByIp(String ip);

    int offlineByHostId(Long id);

    boolean healthCheck(OcpExporterAddr exporterAddr);

    List<OcpExporterAddr> filterEnabledAddress(List<OcpExporterAddr> ocpExporterAddrList);

    List<OcpExporterAddr> fetchAllInactive();

    int active(Long id);

    int inactive(Long id);

    List<OcpExporterAddr> fetchAll();

    List<OcpExporterAddr> fetchAllByType(ExporterType type);

    Set<Long> getAllExporterIdsWithSwitchOn();

    /**
     * Takes a list of ids even though the parameter is named in the singular.
     */
    List<OcpExporterAddr> getExporterByExporterIds(List<Long> id);
}
