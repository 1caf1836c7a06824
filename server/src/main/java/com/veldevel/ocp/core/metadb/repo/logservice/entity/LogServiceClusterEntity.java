/*
 * Maps one log_service_cluster row to an entity and loads its zones with it, and each zone loads
 * its own servers in turn. The attributes and startupParameters columns hold JSON text, which the
 * converters in LogServiceJsonConverters turn into objects and back. The two timestamps are only
 * read back here. serviceName joins name and innerClusterId into a single key.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A log service cluster. innerClusterId is the id the log service processes know the cluster by;
 * zones and their servers are loaded with it.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "log_service_cluster")
public class LogServiceClusterEntity {

    /**
     * The database assigns the id on insert (identity column), so it stays null until the entity
     * is saved and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "inner_cluster_id")
    private Long innerClusterId;

    @Column(name = "version")
    private String version;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private LogServiceClusterStatus status;

    @Column(name = "credential_id")
    private Long credentialId;

    @Convert(converter = LogServiceJsonConverters.AttributesConverter.class)
    @Column(name = "attributes")
    private LogServiceClusterAttributes attributes;

    @Convert(converter = LogServiceJsonConverters.StringMapConverter.class)
    @Column(name = "startup_parameters")
    private Map<String, String> startupParameters;

    /**
     * insertable and updatable are false, so JPA never writes either timestamp; the entity sees
     * whatever the database holds once the row is loaded again.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTs;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTs;

    /**
     * Inverse side of LogServiceZoneEntity.cluster: the zones are fetched eagerly by a separate
     * select, ordered by id, and adding to this list saves nothing, because each zone's clusterId
     * decides which cluster it belongs to. The exclusions keep equals, hashCode and toString from
     * walking the zone graph.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @OrderBy("id")
    private List<LogServiceZoneEntity> zones = new ArrayList<>();

    /**
     * The name hosts are reserved under: name:innerClusterId.
     */
    public String serviceName() {
        // A null innerClusterId is printed as text: name "logs" with innerClusterId 7 gives
        // "logs:7", and with null it gives "logs:null".
        return name + ":" + innerClusterId;
    }
}
