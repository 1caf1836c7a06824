/*
 * Declares host type management: paged listing, create, create-if-absent, lookup by id, update and
 * delete.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.UpdateHostTypeRequest;
import com.veldevel.ocp.core.model.host.HostType;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public interface HostTypeService {
    Page<HostType> findAll(Pageable pageable);

    HostType createHostType(CreateHostTypeRequest properties) throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    HostType findHostType(long hostType);

    @Transactional
    void deleteHostType(long id) throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    @Transactional(rollbackFor = Exception.class)
    HostType createHostTypeIfAbsent(CreateHostTypeRequest properties);

    HostType updateHostType(long hostTypeId, UpdateHostTypeRequest properties);
}
