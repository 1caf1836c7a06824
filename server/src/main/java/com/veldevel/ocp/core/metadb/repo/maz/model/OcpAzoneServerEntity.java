package com.veldevel.ocp.core.metadb.repo.maz.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * The heartbeat row of one running server of this platform (table maz_azone_server), keyed by its
 * address and port. The server counts as alive until expiredTime.
 */
@Data
@Entity
@Table(name = "maz_azone_server")
public class OcpAzoneServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long id;

    @Column(name = "host", nullable = false)
    public String host;

    @Column(name = "port", nullable = false)
    public Integer port;

    @Column(name = "azone_name")
    public String azoneName;

    @Column(name = "heartbeat_time", nullable = false)
    public OffsetDateTime heartbeatTime;

    @Column(name = "expired_time", nullable = false)
    public OffsetDateTime expiredTime;
}
