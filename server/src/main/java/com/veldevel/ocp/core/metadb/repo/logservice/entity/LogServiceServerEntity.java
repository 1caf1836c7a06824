/*
 * One log_service_server row, linked to its zone and through the zone to the cluster. This side
 * owns the link and writes zone_id, and LogServiceZoneEntity.servers lists the same rows from the
 * other end. getAddress builds ip:svrPort. isLm is a flag that LogServiceServerRepository sets in
 * bulk by ip and port.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A log service server: one process on one host, in one zone.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "log_service_server")
public class LogServiceServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Loaded eagerly, and the zone eagerly loads its cluster, which loads all its zones and their
     * servers, so reading one server loads that whole cluster graph. The exclusions keep equals,
     * hashCode and toString off that graph.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "zone_id", nullable = false)
    private LogServiceZoneEntity zone;

    @Column(name = "host_id", nullable = false)
    private Long hostId;

    @Column(name = "ip")
    private String ip;

    @Column(name = "svr_port")
    private Integer svrPort;

    @Column(name = "web_port")
    private Integer webPort;

    @Column(name = "install_path")
    private String installPath;

    @Column(name = "run_path")
    private String runPath;

    @Column(name = "run_user")
    private String runUser;

    /**
     * Defaults to false on a new entity because the column is not nullable;
     * updateLmLeaderByIpAndSvrPort changes it without loading the entity.
     */
    @Column(name = "is_lm", nullable = false)
    private Boolean isLm = false;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private LogServiceServerStatus status;

    /**
     * JPA never writes these two timestamps; they are only read when the row is loaded.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * ip:svrPort, as the log service names its servers.
     */
    public String getAddress() {
        // Null parts are printed as text: ip "h1" with svrPort 100 gives "h1:100", and a null
        // svrPort gives "h1:null".
        return ip + ":" + svrPort;
    }
}
