package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface HostRepository extends JpaRepository<HostEntity, Long>, JpaSpecificationExecutor<HostEntity> {

    /**
     * Reads the host row with a write lock held to the end of the transaction, so reservations of
     * one host run one after another.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select h from HostEntity h where h.id = :id")
    Optional<HostEntity> findByIdForUpdate(@Param("id") Long id);

    List<HostEntity> findByInnerIpAddress(String innerIpAddress);

    List<HostEntity> findByInnerIpAddressIn(List<String> innerIpAddresses);
}
