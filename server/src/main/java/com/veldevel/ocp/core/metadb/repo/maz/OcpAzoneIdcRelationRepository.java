/*
 * Plain CRUD over azone–IDC relation rows; OcpAzoneRepository.findByIdc reads these rows through
 * its own JPQL.
 */
package com.veldevel.ocp.core.metadb.repo.maz;

import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneIdcRelationEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcpAzoneIdcRelationRepository extends JpaRepository<OcpAzoneIdcRelationEntity, Long> {
}
