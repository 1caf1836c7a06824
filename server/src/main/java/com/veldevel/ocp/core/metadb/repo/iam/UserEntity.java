/*
 * Holds a user's name, organization id and admin flag, keyed by a database-generated id.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.time.OffsetDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A user of the platform (table iam_user). */
@Data
@NoArgsConstructor
@Entity
@Table(name = "iam_user")
public class UserEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "username")
    private String username;

    @Column(name = "organization_id")
    private Long organizationId;

    /**
     * Boxed Boolean, null when the column is null; unboxing it directly would throw.
     */
    @Column(name = "is_admin")
    private Boolean admin;

    /**
     * Never written by JPA: the database supplies it, and a newly saved entity keeps null here
     * until reloaded.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;
}
