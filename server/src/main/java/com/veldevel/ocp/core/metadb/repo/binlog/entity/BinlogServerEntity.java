/*
 * Maps one binlog server row, tied to one host id and one cluster. Equality and hashCode use only
 * the id, so two unsaved servers with null ids compare equal, and a server's hash changes once a
 * save assigns its id, which matters if it sits in a hash set before saving. isOperating tells
 * whether the status is an in-progress one.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;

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
import java.util.EnumSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One binlog server of a cluster, on one host. Equal by id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Entity
@Table(name = "binlog_server")
public class BinlogServerEntity {

    @Id
    @EqualsAndHashCode.Include
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Eager owning side of the cluster link, which writes cluster_id. It is left out of toString
     * so printing a server does not print the cluster and, through it, every server again.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    private BinlogClusterEntity cluster;

    @Column(name = "host_id", nullable = false)
    private Long hostId;

    @Column(name = "ip")
    private String ip;

    @Column(name = "port")
    private Integer port;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private BinlogServerStatus status;

    @Column(name = "creator_id")
    private Long creatorId;

    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Checks the status against six in-progress values: creating, starting, stopping, restarting,
     * upgrading and deleting. Any other status, or null, gives false, and a new EnumSet is built
     * on each call.
     */
    public boolean isOperating() {
        return status != null && EnumSet.of(BinlogServerStatus.CREATING, BinlogServerStatus.STARTING,
                BinlogServerStatus.STOPPING, BinlogServerStatus.RESTARTING, BinlogServerStatus.UPGRADING,
                BinlogServerStatus.DELETING).contains(status);
    }
}
