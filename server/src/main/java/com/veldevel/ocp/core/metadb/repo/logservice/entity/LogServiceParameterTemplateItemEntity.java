/*
 * One name/value row of a parameter template. Its template field is the owning side that writes
 * template_id, and it loads lazily, so reading it outside an open session fails with a
 * LazyInitializationException.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One parameter value of a template.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "log_service_parameter_template_item")
public class LogServiceParameterTemplateItemEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Must be set before the item is saved, because template_id is not nullable. The exclusions
     * keep equals, hashCode and toString from loading the lazy template.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "template_id", nullable = false)
    private LogServiceParameterTemplateEntity template;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "value")
    private String value;
}
