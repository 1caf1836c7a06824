/*
 * Converts stored log-service entities (cluster, zone, server, cluster attributes) and a
 * startup-parameter map into API model objects, with one shared INSTANCE obtained through
 * MapStruct. A cluster conversion turns its startup map into parameters through fromMap and its
 * attributes into install attributes. It then converts its zones, and each zone converts its
 * servers. Server conversion flattens the server's zone into a zone id and a zone name.
 */
package com.veldevel.ocp.logservice.util;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterAttributes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.logservice.model.LogServiceCluster;
import com.veldevel.ocp.logservice.model.LogServiceInstallAttributes;
import com.veldevel.ocp.logservice.model.LogServiceServer;
import com.veldevel.ocp.logservice.model.LogServiceZone;
import com.veldevel.ocp.logservice.param.LogServiceStartupParameters;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface LogServiceMapper {

    /**
     * Mappers.getMapper loads the class named after this interface with an "Impl" suffix, so
     * callers can use this singleton without dependency injection.
     */
    LogServiceMapper INSTANCE = Mappers.getMapper(LogServiceMapper.class);

    /**
     * Entity fields are renamed here: svrPort becomes rpcPort and logDiskPath becomes
     * localStoragePath.
     */
    @Mapping(target = "rpcPort", source = "svrPort")
    @Mapping(target = "localStoragePath", source = "logDiskPath")
    LogServiceInstallAttributes toLogServiceInstallAttributes(LogServiceClusterAttributes entity);

    /**
     * A default method, so the cluster mapping can reuse it for the startupParameters map; fromMap
     * does all the parsing.
     */
    default LogServiceStartupParameters toLogServiceStartupParameters(Map<String, String> map) {
        return LogServiceStartupParameters.fromMap(map);
    }

    /**
     * The region field is never set by this mapping.
     */
    @Mapping(target = "region", ignore = true)
    LogServiceZone toLogServiceZone(LogServiceZoneEntity entity);

    /**
     * The zone id and name are read through the server's nested zone and come out null when that
     * zone is absent; binVersion is never set.
     */
    @Mapping(target = "zoneId", source = "zone.id")
    @Mapping(target = "zoneName", source = "zone.name")
    @Mapping(target = "binVersion", ignore = true)
    LogServiceServer toLogServiceServer(LogServiceServerEntity entity);

    @Mapping(target = "startupParameters", source = "startupParameters")
    @Mapping(target = "installAttributes", source = "attributes")
    @Mapping(target = "createTime", source = "createTs")
    @Mapping(target = "updateTime", source = "updateTs")
    LogServiceCluster toLogServiceCluster(LogServiceClusterEntity entity);

}
