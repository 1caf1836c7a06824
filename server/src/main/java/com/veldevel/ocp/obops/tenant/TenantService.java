package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TenantService {

    Tenant getTenant(Long tenantId);

    Optional<Tenant> tryGetTenant(Long tenantId);

    boolean isTenantExist(Long tenantId);

    List<Tenant> listTenantByClusterId(Long clusterId);

    List<Tenant> listAllTenant();

    /**
     * Tenants matching the filter, by id, one page.
     */
    Page<Tenant> listTenantView(QueryTenantParam param, Pageable pageable);

    /**
     * A tenant with its charset, collation, whitelist and units per zone, as the cluster reports them.
     */
    TenantInfo getTenantSummary(Long tenantId);

    /**
     * The SCN of a point in time: nanoseconds since the epoch.
     */
    long dateTimeToScn(Long tenantId, OffsetDateTime dateTime);
}
