/*
 * Hand-written mapping from host entities to the Host, Idc, Region and ServiceSummary models.
 * toHost copies scalar fields, then flattens the optional IDC, region, VPC and type links into id
 * and name pairs and maps each attached service through toServiceSummary. An absent link leaves
 * its id and name fields null, except the VPC id, which falls back to the system VPC.
 */
package com.veldevel.ocp.core.model.mappers;

import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.model.host.ServiceSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method maps null input to null output. A host without a VPC maps to the system VPC id.
 */
public class HostMapperImpl implements HostMapper {

    @Override
    public Host toHost(HostEntity entity) {
        // Null in, null out, so callers mapping a possibly absent entity need no check of their
        // own.
        if (entity == null) {
            return null;
        }
        // Scalar fields are copied first; the linked objects are read below, each guarded against
        // null.
        Host.HostBuilder host = Host.builder()
                .id(entity.getId())
                .name(entity.getName())
                .alias(entity.getAlias())
                .serialNumber(entity.getSerialNumber())
                .innerIpAddress(entity.getInnerIpAddress())
                .sshPort(entity.getSshPort())
                .agentPort(entity.getAgentPort())
                .kind(entity.getKind())
                .status(entity.getStatus())
                .architecture(entity.getArchitecture())
                .operatingSystem(entity.getOperatingSystem())
                .description(entity.getDescription())
                .credentialId(entity.getCredentialId())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime());
        if (entity.getIdc() != null) {
            host.idcId(entity.getIdc().getId()).idcName(entity.getIdc().getName());
            // The region is read only through the IDC, so a host without an IDC also gets null
            // regionId and regionName.
            if (entity.getIdc().getRegion() != null) {
                host.regionId(entity.getIdc().getRegion().getId())
                        .regionName(entity.getIdc().getRegion().getName());
            }
        }
        if (entity.getVpc() != null) {
            host.vpcId(entity.getVpc().getId()).vpcName(entity.getVpc().getName());
        } else {
            // No VPC means the system VPC: vpcId becomes OcpConstant.SYSTEM_VPC_ID while vpcName
            // stays null.
            host.vpcId(OcpConstant.SYSTEM_VPC_ID);
        }
        if (entity.getType() != null) {
            host.typeId(entity.getType().getId()).typeName(entity.getType().getName());
        }
        // Always a fresh list, so a host with no services maps to an empty list rather than null;
        // a null element among the entity's services becomes a null entry, since toServiceSummary
        // returns null for it.
        List<ServiceSummary> services = new ArrayList<>();
        if (entity.getServices() != null) {
            for (HostServiceEntity service : entity.getServices()) {
                services.add(toServiceSummary(service));
            }
        }
        host.services(services);
        return host.build();
    }

    @Override
    public Idc toIdc(IdcEntity entity) {
        if (entity == null) {
            return null;
        }
        Idc.IdcBuilder idc = Idc.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime());
        // Same rule as in toHost: a missing region leaves regionId and regionName null.
        if (entity.getRegion() != null) {
            idc.regionId(entity.getRegion().getId()).regionName(entity.getRegion().getName());
        }
        return idc.build();
    }

    @Override
    public Region toRegion(RegionEntity entity) {
        if (entity == null) {
            return null;
        }
        // A flat copy, with no linked objects to resolve.
        return Region.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .build();
    }

    @Override
    public ServiceSummary toServiceSummary(HostServiceEntity entity) {
        if (entity == null) {
            return null;
        }
        return ServiceSummary.builder()
                .type(entity.getType())
                .name(entity.getName())
                .version(entity.getVersion())
                .build();
    }
}
