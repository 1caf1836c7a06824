/*
 * One per-azone override row. This side owns the azone link and writes azone_id. Hibernate stamps
 * both timestamps. The fields are public and also have Lombok accessors.
 */
package com.veldevel.ocp.core.metadb.repo.maz.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A per-azone override of one config property (table maz_azone_config). The azone is read by field
 * after the transaction ends, so it loads eagerly.
 */
@Data
@Entity
@Table(name = "maz_azone_config")
public class OcpAzoneConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long id;

    /**
     * Loaded eagerly, and the azone eagerly loads its IDC relations, each with its IDC, so loading
     * one config row loads that whole graph.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "azone_id", nullable = false)
    public OcpAzoneEntity azone;

    /**
     * key is a reserved word in MySQL, so the backticks quote the column name in the generated
     * SQL.
     */
    @Column(name = "`key`", nullable = false)
    public String key;

    @Column(name = "value")
    public String value;

    /**
     * Set by Hibernate on insert and never changed afterward; updateTime below is refreshed on
     * every update.
     */
    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    public OffsetDateTime createTime;

    @UpdateTimestamp
    @Column(name = "update_time")
    public OffsetDateTime updateTime;
}
