/*
 * JPA entity for the iam_sso_integration table, one row per SSO integration, with its settings
 * held as a single config string and default role names as one string. Lombok generates the
 * builder, accessors and constructors.
 */
package com.veldevel.ocp.security.entity;

import com.veldevel.ocp.security.model.SsoType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "iam_sso_integration")
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SsoIntegrationEntity {

    /**
     * IDENTITY leaves id null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "creator_id")
    private Long creatorId;

    @Column(name = "name")
    private String name;

    /**
     * Stored by constant name, so renaming an SsoType constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false)
    private SsoType type;

    @Column(name = "config")
    private String config;

    @Column(name = "default_role_names")
    private String defaultRoleNames;

    /**
     * Boolean wrappers here and below may be null when the column is empty.
     */
    @Column(name = "local_auth_enabled")
    private Boolean localAuthEnabled;

    @Column(name = "enabled")
    private Boolean enabled;

    /**
     * Not insertable or updatable, so JPA only reads these timestamps; values set on the entity
     * are not saved.
     */
    @Column(name = "create_time",
            columnDefinition = "DATETIME",
            insertable = false,
            updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time",
            columnDefinition = "DATETIME",
            insertable = false,
            updatable = false)
    private OffsetDateTime updateTime;
}
