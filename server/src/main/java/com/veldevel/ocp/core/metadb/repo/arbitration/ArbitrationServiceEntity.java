/*
 * JPA entity for the arbitration_service table. The database assigns id on insert through an
 * identity column. JPA never writes createTime or updateTime, so their values always come from the
 * database.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import java.time.OffsetDateTime;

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
 * An arbitration service the platform manages: where it runs, its version and state.
 */
@Entity
@Table(name = "arbitration_service")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArbitrationServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private Long hostId;

    private String svrIp;

    private Integer svrPort;

    private String version;

    private String status;

    private String groupName;

    private String description;

    /**
     * Left out of both INSERT and UPDATE statements. After a save, the field keeps its in-memory
     * value until the entity is read again.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;
}
