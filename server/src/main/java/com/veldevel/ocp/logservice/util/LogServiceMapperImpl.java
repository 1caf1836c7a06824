/*
 * Builds each model by copying entity getters into the model's builder. toLogServiceCluster
 * converts a whole tree: it maps the attributes and startup parameters, then each zone, and each
 * zone maps its servers. Every method returns null for null input instead of throwing, and the
 * list helpers keep a null list as null.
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

import java.util.ArrayList;
import java.util.List;

public class LogServiceMapperImpl implements LogServiceMapper {

    @Override
    public LogServiceCluster toLogServiceCluster(LogServiceClusterEntity entity) {
        if ( entity == null ) {
            return null;
        }

        // The cluster builder takes two type parameters, so it is held with wildcards.
        LogServiceCluster.LogServiceClusterBuilder<?, ?> logServiceCluster = LogServiceCluster.builder();

        // The raw map goes through the interface's default method to
        // LogServiceStartupParameters.fromMap, which decides how a null or partial map is handled.
        logServiceCluster.startupParameters( toLogServiceStartupParameters( entity.getStartupParameters() ) );
        // Null attributes give null installAttributes, because toLogServiceInstallAttributes
        // returns early.
        logServiceCluster.installAttributes( toLogServiceInstallAttributes( entity.getAttributes() ) );
        logServiceCluster.createTime( entity.getCreateTs() );
        logServiceCluster.updateTime( entity.getUpdateTs() );
        logServiceCluster.id( entity.getId() );
        logServiceCluster.name( entity.getName() );
        logServiceCluster.version( entity.getVersion() );
        logServiceCluster.status( entity.getStatus() );
        // A null zone list stays null, and an empty list becomes a new empty list.
        logServiceCluster.zones( logServiceZoneEntityListToLogServiceZoneList( entity.getZones() ) );

        return logServiceCluster.build();
    }

    @Override
    public LogServiceInstallAttributes toLogServiceInstallAttributes(LogServiceClusterAttributes entity) {
        if ( entity == null ) {
            return null;
        }

        LogServiceInstallAttributes.LogServiceInstallAttributesBuilder logServiceInstallAttributes = LogServiceInstallAttributes.builder();

        // These two lines carry the renames declared by @Mapping (svrPort to rpcPort, logDiskPath
        // to localStoragePath); the other fields copy under the same name.
        logServiceInstallAttributes.rpcPort( entity.getSvrPort() );
        logServiceInstallAttributes.localStoragePath( entity.getLogDiskPath() );
        logServiceInstallAttributes.installPath( entity.getInstallPath() );
        logServiceInstallAttributes.runUser( entity.getRunUser() );
        logServiceInstallAttributes.objectStoragePath( entity.getObjectStoragePath() );
        logServiceInstallAttributes.webPort( entity.getWebPort() );

        return logServiceInstallAttributes.build();
    }

    @Override
    public LogServiceZone toLogServiceZone(LogServiceZoneEntity entity) {
        if ( entity == null ) {
            return null;
        }

        LogServiceZone.LogServiceZoneBuilder logServiceZone = LogServiceZone.builder();

        logServiceZone.id( entity.getId() );
        logServiceZone.name( entity.getName() );
        logServiceZone.clusterId( entity.getClusterId() );
        logServiceZone.status( entity.getStatus() );
        logServiceZone.architecture( entity.getArchitecture() );
        logServiceZone.packageOperatingSystem( entity.getPackageOperatingSystem() );
        // Each server goes through toLogServiceServer, so server zone fields are filled from each
        // server's own zone reference.
        logServiceZone.servers( logServiceServerEntityListToLogServiceServerList( entity.getServers() ) );

        return logServiceZone.build();
    }

    @Override
    public LogServiceServer toLogServiceServer(LogServiceServerEntity entity) {
        if ( entity == null ) {
            return null;
        }

        LogServiceServer.LogServiceServerBuilder logServiceServer = LogServiceServer.builder();

        // The null-safe helpers let a server with no zone still map, with zoneId and zoneName both
        // null.
        logServiceServer.zoneId( entityZoneId( entity ) );
        logServiceServer.zoneName( entityZoneName( entity ) );
        logServiceServer.id( entity.getId() );
        logServiceServer.hostId( entity.getHostId() );
        logServiceServer.ip( entity.getIp() );
        // The server model keeps the svrPort name, unlike install attributes, where the same
        // entity field name becomes rpcPort.
        logServiceServer.svrPort( entity.getSvrPort() );
        logServiceServer.webPort( entity.getWebPort() );
        logServiceServer.installPath( entity.getInstallPath() );
        logServiceServer.runPath( entity.getRunPath() );
        logServiceServer.runUser( entity.getRunUser() );
        logServiceServer.isLm( entity.getIsLm() );
        logServiceServer.status( entity.getStatus() );

        return logServiceServer.build();
    }

    /**
     * The copy is presized to list.size() and keeps the order; a null element becomes a null
     * entry, so [z1, null] maps to [zone from z1, null].
     */
    protected List<LogServiceZone> logServiceZoneEntityListToLogServiceZoneList(List<LogServiceZoneEntity> list) {
        if ( list == null ) {
            return null;
        }

        List<LogServiceZone> list1 = new ArrayList<LogServiceZone>( list.size() );
        for ( LogServiceZoneEntity logServiceZoneEntity : list ) {
            list1.add( toLogServiceZone( logServiceZoneEntity ) );
        }

        return list1;
    }

    /**
     * Same contract as the zone helper: order is kept, null elements become null entries, and a
     * null list returns null.
     */
    protected List<LogServiceServer> logServiceServerEntityListToLogServiceServerList(List<LogServiceServerEntity> list) {
        if ( list == null ) {
            return null;
        }

        List<LogServiceServer> list1 = new ArrayList<LogServiceServer>( list.size() );
        for ( LogServiceServerEntity logServiceServerEntity : list ) {
            list1.add( toLogServiceServer( logServiceServerEntity ) );
        }

        return list1;
    }

    /**
     * Walks from the server to its zone to the id and returns null at the first missing link; the
     * last check gives the same result as returning id directly.
     */
    private Long entityZoneId(LogServiceServerEntity logServiceServerEntity) {
        if ( logServiceServerEntity == null ) {
            return null;
        }
        LogServiceZoneEntity zone = logServiceServerEntity.getZone();
        if ( zone == null ) {
            return null;
        }
        Long id = zone.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    /**
     * Same null-safe walk as entityZoneId, ending at the zone's name.
     */
    private String entityZoneName(LogServiceServerEntity logServiceServerEntity) {
        if ( logServiceServerEntity == null ) {
            return null;
        }
        LogServiceZoneEntity zone = logServiceServerEntity.getZone();
        if ( zone == null ) {
            return null;
        }
        String name = zone.getName();
        if ( name == null ) {
            return null;
        }
        return name;
    }
}
