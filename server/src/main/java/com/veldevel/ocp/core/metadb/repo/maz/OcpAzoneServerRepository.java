/*
 * Derived queries over azone server rows, selected by host and port, by expiry time, or by one or
 * several azone names.
 */
package com.veldevel.ocp.core.metadb.repo.maz;

import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneServerEntity;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcpAzoneServerRepository extends JpaRepository<OcpAzoneServerEntity, Long> {

    /**
     * Empty when no row has the pair; more than one match throws.
     */
    Optional<OcpAzoneServerEntity> findByHostAndPort(String host, Integer port);

    /**
     * Strictly earlier than the given time; a row expiring exactly at it is not returned.
     */
    List<OcpAzoneServerEntity> findByExpiredTimeLessThan(OffsetDateTime time);

    List<OcpAzoneServerEntity> findByAzoneName(String azoneName);

    List<OcpAzoneServerEntity> findByAzoneNameIn(Collection<String> azoneNames);
}
