/*
 * JPA entity for one row of the LB object tree; each row points up to its parent by id rather than
 * through a relation, so walking the tree takes queries by parent_id. Both enums are stored by
 * name, and the JSON state set goes through JsonNodeConverter.
 */
package com.veldevel.ocp.lb.manager.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One object of the LB tree (table lb_object); parentId 0 marks a root (a service). stateSet is the
 * object's current state set as JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "lb_object")
public class LBObjectEntity {

    /**
     * The database assigns the id on insert (IDENTITY), so a built entity has a null id until it
     * is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long id;

    @Column(name = "parent_id", nullable = false)
    public Long parentId;

    /**
     * Stored by name, so renaming an LBObjectType or LBLifecycleState constant breaks reading
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "object_type", nullable = false)
    public LBObjectType objectType;

    @Column(name = "external_id")
    public Long externalId;

    @Enumerated(EnumType.STRING)
    @Column(name = "state", nullable = false)
    public LBLifecycleState state;

    @Column(name = "service_type")
    public String serviceType;

    @Convert(converter = JsonNodeConverter.class)
    @Column(name = "state_set")
    public JsonNode stateSet;

    @Column(name = "app_name")
    public String appName;
}
