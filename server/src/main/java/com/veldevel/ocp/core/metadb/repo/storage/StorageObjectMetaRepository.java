/*
 * Spring Data repository for stored-object metadata, found by id or by bucket name and object
 * name.
 */
package com.veldevel.ocp.core.metadb.repo.storage;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StorageObjectMetaRepository extends JpaRepository<ObjectStorageMetaEntity, Long> {

    Optional<ObjectStorageMetaEntity> findByBucketNameAndName(String bucketName, String name);
}
