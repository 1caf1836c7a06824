/*
 * Manages region records: each operation reads or writes RegionEntity rows through
 * RegionRepository and converts results to the Region model with HostMapper. Lookups by id share
 * nullSafeGet, so findRegion, updateRegion and deleteRegion all fail with a not-found error for an
 * unknown id instead of working on null. Names are kept unique by the create paths: createRegion
 * refuses a taken name, and createRegionIfAbsent reuses an existing region rather than creating a
 * second.
 */
package com.veldevel.ocp.compute.host.internal;

import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.model.mappers.HostMapper;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class RegionServiceImpl implements RegionService {

    private final RegionRepository regionRepository;

    public RegionServiceImpl(RegionRepository regionRepository) {
        this.regionRepository = regionRepository;
    }

    @Override
    public Page<Region> findAll(Pageable pageable) {
        // Page.map converts the content while keeping the page number, size and total of the
        // repository page.
        return regionRepository.findAll(pageable).map(HostMapper.INSTANCE::toRegion);
    }

    @Override
    public Region createRegion(CreateRegionRequest properties) {
        // Guards against a duplicate name before anything is saved; the message quotes the
        // rejected name.
        ExceptionUtils.illegalArgs(!regionRepository.existsByName(properties.getName()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "region name " + properties.getName() + " exists");
        RegionEntity entity = new RegionEntity();
        entity.setName(properties.getName());
        entity.setDescription(properties.getDescription());
        return HostMapper.INSTANCE.toRegion(regionRepository.save(entity));
    }

    @Override
    public Region createRegionIfAbsent(CreateRegionRequest regionProperties) {
        // An existing region is returned unchanged, so a request with name east and a new
        // description keeps the old description; only a name with no region reaches createRegion.
        return regionRepository.findByName(regionProperties.getName())
                .map(HostMapper.INSTANCE::toRegion)
                .orElseGet(() -> createRegion(regionProperties));
    }

    @Override
    public Region findRegion(long regionId) {
        return HostMapper.INSTANCE.toRegion(nullSafeGet(regionId));
    }

    @Override
    public Region findRegion(String regionName) {
        return regionRepository.findByName(regionName).map(HostMapper.INSTANCE::toRegion)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, RegionEntity.class, regionName));
    }

    @Override
    public boolean existsByName(String regionName) {
        return regionRepository.existsByName(regionName);
    }

    @Override
    public void deleteRegion(long regionId) {
        regionRepository.delete(nullSafeGet(regionId));
    }

    @Override
    public Region updateRegion(long regionId, UpdateRegionRequest properties) {
        RegionEntity entity = nullSafeGet(regionId);
        // A null description means leave it as is; the name is never changed by an update.
        if (properties.getDescription() != null) {
            entity.setDescription(properties.getDescription());
        }
        return HostMapper.INSTANCE.toRegion(regionRepository.save(entity));
    }

    @Override
    public List<Region> findRegionsByNames(List<String> regionNames) {
        // Names with no region are simply left out, so three names with one unknown give at most
        // two regions.
        return regionRepository.findByNameIn(regionNames).stream().map(HostMapper.INSTANCE::toRegion)
                .collect(Collectors.toList());
    }

    /**
     * Shared id lookup: throws NotFoundException naming RegionEntity and the id when no row
     * exists.
     */
    private RegionEntity nullSafeGet(long regionId) {
        return regionRepository.findById(regionId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, RegionEntity.class, regionId));
    }
}
