package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Accessors on a tenant, as its administrator (root in MySQL mode, SYS in Oracle mode) or as a given user.
 */
@Component
public class ObAccessorFactory {

    static final String ORACLE_ADMIN = "SYS";

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ObConnectPropertiesBuilder connectPropertiesBuilder;

    public ObAccessor createObAccessor(Long tenantId) {
        return new ObAccessor(admin(tenantDaoManager.nullSafeGetTenant(tenantId)));
    }

    /**
     * As the administrator, with the catalog (database, or schema in Oracle mode) as the default.
     */
    public ObAccessor createObAccessorWithCatalog(ObTenantEntity tenant, String catalog) {
        ConnectProperties properties = admin(tenant);
        properties.setDatabase(catalog);
        return new ObAccessor(properties);
    }

    /**
     * As the given user of the tenant, with the database as the default.
     */
    public ObAccessor createObAccessorWithDatabase(Long tenantId, String username, String database) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ConnectProperties properties = connectPropertiesBuilder.tenantUser(tenant.getObCluster(), tenant.getName(),
                username);
        properties.setDatabase(database);
        return new ObAccessor(properties);
    }

    private ConnectProperties admin(ObTenantEntity tenant) {
        String username = tenant.isOracleMode() ? ORACLE_ADMIN : ObConnectPropertiesBuilder.ROOT_USER;
        return connectPropertiesBuilder.tenantAdmin(tenant.getObCluster(), tenant.getName(), username);
    }
}
