/*
 * Maps a binlog cluster row together with its servers, which are loaded eagerly. The two JSON
 * columns are mapped only as raw strings, and the typed getters parse them again on each call, so
 * a change made to a returned object does not reach the database unless the string field is
 * rewritten. The servers list is the inverse side of BinlogServerEntity.cluster, so the cluster_id
 * link is written through each server and not through this list.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.core.model.binlog.BinlogInstallAttributes;

import jakarta.persistence.Column;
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A binlog cluster. Install attributes and metadb info are JSON columns, parsed on read.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "binlog_cluster")
public class BinlogClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "version")
    private String version;

    @Column(name = "address")
    private String address;

    @Column(name = "port")
    private Integer port;

    @Column(name = "install_attributes")
    private String installAttributesJson;

    @Column(name = "metadb_info")
    private String metadbInfoJson;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private BinlogClusterStatus status;

    @Column(name = "creator_id")
    private Long creatorId;

    /**
     * JPA never writes this column or updateTime, so the database must supply them; an entity
     * built in code holds null here until it is loaded from its row.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Builder.Default keeps the list non-null for builder-made objects. It is left out of equals,
     * hashCode and toString so they do not walk into the servers, each of which points back to
     * this cluster. The list is fetched by a separate select per cluster and ordered by server id.
     */
    @Builder.Default
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @OrderBy("id")
    private List<BinlogServerEntity> servers = new ArrayList<>();

    /**
     * Parses the install attributes column on every call; what a null or malformed column yields
     * is up to JsonUtils.
     */
    public BinlogInstallAttributes getInstallAttributes() {
        return JsonUtils.fromJson(installAttributesJson, BinlogInstallAttributes.class);
    }

    public BinlogClusterMetadbInfo getMetadbInfo() {
        return JsonUtils.fromJson(metadbInfoJson, BinlogClusterMetadbInfo.class);
    }

    /**
     * A null status counts as not operating; otherwise the enum's own isOperation decides.
     */
    public boolean isOperating() {
        return status != null && status.isOperation();
    }
}
