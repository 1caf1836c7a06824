/*
 * Derived queries over maz_azone_config rows, selecting by azone id, by key set, or by both;
 * azoneId is resolved through the id of the azone relation.
 */
package com.veldevel.ocp.core.metadb.repo.maz;

import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneConfigEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcpAzoneConfigRepository extends JpaRepository<OcpAzoneConfigEntity, Long> {

    /**
     * Returns each row whose azone is among azoneIds and whose key is among keys; a pair with no
     * override simply has no row.
     */
    List<OcpAzoneConfigEntity> findByAzoneIdInAndKeyIn(Collection<Long> azoneIds, Collection<String> keys);

    List<OcpAzoneConfigEntity> findByAzoneIdAndKeyIn(Long azoneId, Collection<String> keys);

    List<OcpAzoneConfigEntity> findByKeyIn(Collection<String> keys);

    /**
     * Empty when the azone has no override for the key.
     */
    Optional<OcpAzoneConfigEntity> findByAzoneIdAndKey(Long azoneId, String key);
}
