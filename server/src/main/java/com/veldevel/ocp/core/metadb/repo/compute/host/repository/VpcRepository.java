/*
 * Serves VPC lookups by exact name and paged searches, whose count query repeats the row filter so
 * page totals agree with the rows.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface VpcRepository extends JpaRepository<VpcEntity, Long> {

    /**
     * Empty when no VPC has this exact name, unlike the substring search below; several rows with
     * one name would make it throw.
     */
    Optional<VpcEntity> findByName(String name);

    /**
     * VPCs whose name contains the keyword; a null or empty keyword lists all.
     */
    @Query(value = "select v from VpcEntity v where :keyword is null or :keyword = '' "
            + "or v.name like concat('%', :keyword, '%')",
            countQuery = "select count(v) from VpcEntity v where :keyword is null or :keyword = '' "
                    + "or v.name like concat('%', :keyword, '%')")
    Page<VpcEntity> findAllByKeywordPageable(@Param("keyword") String keyword, Pageable pageable);
}
