package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a log service parameter is: scope (cluster/server), value type and range, whether it is
 * readonly (effectMode), the first version that has it and the i18n key of its description.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "log_service_parameter_meta")
public class LogServiceParameterMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "scope", nullable = false)
    private String scope;

    @Column(name = "default_value")
    private String defaultValue;

    @Column(name = "value_type")
    private String valueType;

    @Column(name = "min_value")
    private String minValue;

    @Column(name = "max_value")
    private String maxValue;

    @Column(name = "need_restart")
    private Boolean needRestart;

    @Column(name = "effect_mode")
    private String effectMode;

    @Column(name = "min_version")
    private String minVersion;

    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;
}
