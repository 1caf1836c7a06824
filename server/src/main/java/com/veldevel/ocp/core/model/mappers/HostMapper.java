/*
 * MapStruct mapper interface from host entities to models; INSTANCE gives a shared instance, and
 * each method turns one entity into one model.
 */
package com.veldevel.ocp.core.model.mappers;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.model.host.ServiceSummary;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps host-side entities to their models. The implementation is hand-written (HostMapperImpl).
 */
@Mapper
public interface HostMapper {

    /**
     * Mappers.getMapper loads the class named after this interface with an Impl suffix, so
     * HostMapperImpl must keep that name and package.
     */
    HostMapper INSTANCE = Mappers.getMapper(HostMapper.class);

    Host toHost(HostEntity entity);

    Idc toIdc(IdcEntity entity);

    Region toRegion(RegionEntity entity);

    ServiceSummary toServiceSummary(HostServiceEntity entity);
}
