/*
 * Maps one row per binlog version that holds a compatibility JSON document as an unparsed string;
 * the repository looks rows up by version.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version-compatible.json of one binlog version, as shipped in its rpm.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "binlog_ob_compatibility_info")
public class BinlogObCompatibilityInfoEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "binlog_version", nullable = false)
    private String binlogVersion;

    /**
     * Kept as text with no parsing here; the repository's updateVersionCompatibleJson overwrites
     * it in place by id.
     */
    @Column(name = "version_compatible_json")
    private String versionCompatibleJson;
}
