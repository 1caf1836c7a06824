/*
 * JPA entity for storage_object_meta rows; bucketName plus name identify an object for the lookup
 * in StorageObjectMetaRepository, and Hibernate stamps both times on save.
 */
package com.veldevel.ocp.core.metadb.repo.storage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * One stored object: a file named {@code name} in bucket {@code bucketName}, kept by the storage of
 * {@code bucketType} (a BucketType value).
 */
@Data
@Entity
@Table(name = "storage_object_meta")
public class ObjectStorageMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "bucket_name", nullable = false)
    private String bucketName;

    /**
     * The BucketType name as a plain string; BucketType.fromValue turns it back and throws on an
     * unknown value.
     */
    @Column(name = "bucket_type", nullable = false)
    private String bucketType;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "extension")
    private String extension;

    @Column(name = "total_size")
    private Long totalSize;

    @Column(name = "sha1")
    private String sha1;

    @Column(name = "sha256")
    private String sha256;

    @Column(name = "creator_id")
    private Long creatorId;

    /**
     * Set by Hibernate when the row is first saved and, being updatable = false, never written
     * again.
     */
    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    /**
     * Refreshed by Hibernate each time the row is updated.
     */
    @UpdateTimestamp
    @Column(name = "update_time")
    private OffsetDateTime updateTime;
}
