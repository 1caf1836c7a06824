package com.veldevel.ocp.core.metadb.repo.maz.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * An availability zone of this platform (table maz_azone, rows written by the bootstrap). Its IDC
 * relations are read by field after the transaction ends, so they load eagerly.
 */
@Data
@Entity
@Table(name = "maz_azone")
public class OcpAzoneEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long id;

    @Column(name = "name", nullable = false)
    public String name;

    @Column(name = "description")
    public String description;

    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    public OffsetDateTime createTime;

    @UpdateTimestamp
    @Column(name = "update_time")
    public OffsetDateTime updateTime;

    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @OneToMany(mappedBy = "azone", fetch = FetchType.EAGER)
    public List<OcpAzoneIdcRelationEntity> idcRelations;
}
