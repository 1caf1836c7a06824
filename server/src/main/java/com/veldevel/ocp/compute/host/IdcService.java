/*
 * Declares IDC management: paged listing (one overload adds a boolean all flag), creation, lookup
 * by id or name, existence check, update and delete. nullSafeGetIdc returns an Idc directly, while
 * getIdcByName returns Optional.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.UpdateIdcRequest;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.model.host.Idc;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public interface IdcService {

    Page<Idc> findAll(Pageable pageable);

    Page<Idc> findAll(Pageable pageable, boolean all);

    Idc createIdc(CreateIdcRequest params) throws com.veldevel.ocp.core.exception.IllegalArgumentException,
            NotFoundException;

    Idc nullSafeGetIdc(long idcId);

    Idc nullSafeGetIdc(String name);

    Optional<Idc> getIdcByName(String name);

    boolean existsByName(final String name);

    @Transactional
    void deleteIdc(long idcId) throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    Idc updateIdc(long idcId, UpdateIdcRequest updateIdcRequest);
}
