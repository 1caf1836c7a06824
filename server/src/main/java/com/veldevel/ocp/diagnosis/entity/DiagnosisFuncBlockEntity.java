/*
 * Maps rows of the diagnosis_func_block table as a JPA entity named DiagnosisFuncBlock, with
 * Lombok supplying accessors, a builder and constructors. Each row carries a function key, a block
 * index, a period and a block string, while both timestamps are left for the database to fill.
 */
package com.veldevel.ocp.diagnosis.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity(name = "DiagnosisFuncBlock")
@Table(name = "diagnosis_func_block")
public class DiagnosisFuncBlockEntity {
    /**
     * The IDENTITY strategy means the database assigns this value, so it stays null on a new
     * instance until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    public Long id;

    /**
     * Excluded from inserts and updates, so anything set on this field is never written and the
     * column is only read back.
     */
    @Column(name = "create_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    public OffsetDateTime createTime;

    @Column(name = "update_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    public OffsetDateTime updateTime;

    @Column(name = "func_key")
    public String funcKey;

    /**
     * blockIndex, period and block are mapped as non-null columns, while funcKey may be null.
     */
    @Column(name = "block_index", nullable = false)
    public Integer blockIndex;

    @Column(name = "period", nullable = false)
    public Integer period;

    @Column(name = "block", nullable = false)
    public String block;
}
