package com.veldevel.ocp.core.metadb.repo.maz;

import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OcpAzoneRepository extends JpaRepository<OcpAzoneEntity, Long> {

    Optional<OcpAzoneEntity> findByName(String name);

    /**
     * The azone the IDC is related to; an IDC belongs to one azone at most.
     */
    @Query("select r.azone from OcpAzoneIdcRelationEntity r where r.idc.id = :idcId")
    Optional<OcpAzoneEntity> findByIdc(@Param("idcId") Long idcId);
}
