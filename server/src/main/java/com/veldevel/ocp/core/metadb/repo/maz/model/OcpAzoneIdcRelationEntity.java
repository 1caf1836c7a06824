/*
 * Puts one IDC in one azone and owns both foreign keys. It is the owning side of
 * OcpAzoneEntity.idcRelations, so adding to that list without setting azone here saves nothing.
 * Instances are built with the Lombok builder, and Hibernate stamps createTime.
 */
package com.veldevel.ocp.core.metadb.repo.maz.model;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;

/**
 * Puts one IDC in one azone (table maz_azone_idc_relation). Both ends are read by field, so they
 * load eagerly.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "maz_azone_idc_relation")
public class OcpAzoneIdcRelationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long id;

    /**
     * The exclusions keep equals, hashCode and toString from walking into the azone and its
     * relation list.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "azone_id", nullable = false)
    public OcpAzoneEntity azone;

    /**
     * Loaded with the relation; OcpAzoneRepository.findByIdc matches rows on this IDC's id.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "idc_id", nullable = false)
    public IdcEntity idc;

    /**
     * Set on insert and never updated; the relation has no update timestamp.
     */
    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    public OffsetDateTime createTime;
}
