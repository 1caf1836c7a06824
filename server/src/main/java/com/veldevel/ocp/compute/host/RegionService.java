/*
 * Declares region management: paged listing, create, create-if-absent, lookup by id or name, batch
 * lookup by a list of names, existence check, update and delete.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.core.model.host.Region;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public interface RegionService {
    Page<Region> findAll(Pageable pageable);

    Region createRegion(CreateRegionRequest properties) throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    @Transactional(rollbackFor = Exception.class)
    Region createRegionIfAbsent(CreateRegionRequest regionProperties);

    Region findRegion(long regionId);

    Region findRegion(String regionName);

    boolean existsByName(String regionName);

    @Transactional
    void deleteRegion(long regionId) throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    Region updateRegion(long regionId, UpdateRegionRequest properties);

    List<Region> findRegionsByNames(List<String> regionNames);
}
