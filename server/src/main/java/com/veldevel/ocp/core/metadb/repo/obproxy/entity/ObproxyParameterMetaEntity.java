/*
 * JPA entity for obproxy_parameter_meta rows, with Lombok accessors, a builder and constructors.
 * Each row holds one parameter's default value, description and two flags.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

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
 * Description of one obproxy parameter, loaded from the parameter meta file.
 */
@Entity
@Table(name = "obproxy_parameter_meta")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyParameterMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String defaultValue;

    private String description;

    /**
     * This and readonly are boxed Booleans and can be null. Test them with Boolean.TRUE.equals,
     * since unboxing a null throws.
     */
    private Boolean needReboot;

    private Boolean readonly;
}
