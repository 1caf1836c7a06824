/*
 * Maps one instance parameter's metadata row: the same columns as the cluster parameter info plus
 * a value type. It has no relations and no builder, so JPA or setters fill it.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.core.constant.binlog.BinlogVariableValueType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of one binlog instance parameter: default, restart need, minimum version and the
 * i18n key of its description.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "binlog_instance_parameter_info")
public class BinlogInstanceParameterInfoEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "default_value")
    private String defaultValue;

    /**
     * Boxed, so a null column stays null and must be checked before unboxing.
     */
    @Column(name = "need_restart")
    private Boolean needRestart;

    @Column(name = "version")
    private String version;

    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;

    /**
     * Stored as the enum constant's name; a column value that matches no BinlogVariableValueType
     * constant fails when the row is loaded.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private BinlogVariableValueType type;
}
