/*
 * Spring Data repository for DiagnosisFuncBlock rows grouped by function key, adding bulk delete
 * and ordered lookup per key.
 */
package com.veldevel.ocp.diagnosis.repo;

import com.veldevel.ocp.diagnosis.entity.DiagnosisFuncBlockEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DiagnosisFuncBlockRepository
        extends JpaRepository<DiagnosisFuncBlockEntity, Long>,
        JpaSpecificationExecutor<DiagnosisFuncBlockEntity> {

    /**
     * JPQL bulk delete skips entity callbacks and the persistence context, must run inside a
     * transaction, and returns the removed row count (0 for an unknown key).
     */
    @Modifying
    @Query("DELETE FROM DiagnosisFuncBlock e WHERE e.funcKey = :funcKey")
    int deleteAllByFuncKey(@Param("funcKey") String funcKey);


    /**
     * Returns the key's blocks sorted by blockIndex ascending, or an empty list.
     */
    @Query("SELECT e from DiagnosisFuncBlock e WHERE e.funcKey = :funcKey ORDER BY e.blockIndex ASC")
    List<DiagnosisFuncBlockEntity> findAllBy(@Param("funcKey") String funcKey);
}
