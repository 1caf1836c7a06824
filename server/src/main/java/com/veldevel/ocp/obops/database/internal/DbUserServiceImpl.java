/*
 * Implements DbUserService over the tenant's user accessor, which it obtains from
 * ObAccessorFactory on each call. Creating a user runs three steps in order: create the account,
 * grant global privileges, then grant each database's privileges; the grants name a user the first
 * step made. Lookup by name filters the full list, and names() turns DbPrivType values into the
 * strings that grant takes.
 */
package com.veldevel.ocp.obops.database.internal;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.database.DbUserService;
import com.veldevel.ocp.obops.database.model.DbUser;
import com.veldevel.ocp.obops.database.param.CreateDbUserParam;
import com.veldevel.ocp.obops.database.param.DbPrivilegeParam;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.enums.DbPrivType;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DbUserServiceImpl implements DbUserService {

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    @Override
    public List<DbUser> listUsers(Long tenantId) {
        // Only username and lock state are copied, so globalPrivileges is null in listed users.
        return obAccessorFactory.createObAccessor(tenantId).user().listUsers().stream()
                .map(u -> DbUser.builder().username(u.getUsername()).isLocked(u.getLocked()).build())
                .collect(Collectors.toList());
    }

    @Override
    public DbUser getUser(Long tenantId, String username) {
        // Scans the whole list with exact String.equals and keeps the first match; with no match
        // it throws OB_USER_NAME_NOT_FOUND carrying the name.
        return listUsers(tenantId).stream().filter(u -> u.getUsername().equals(username)).findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.OB_USER_NAME_NOT_FOUND, username));
    }

    @Override
    public DbUser createUser(Long tenantId, CreateDbUserParam param) {
        UserAccessor accessor = obAccessorFactory.createObAccessor(tenantId).user();
        accessor.createUser(param.getUsername(), param.getPassword());
        // Global privileges are granted with a null database name, while the per-database grants
        // below pass each entry's dbName.
        accessor.grant(param.getUsername(), param.getGlobalPrivileges(), null);
        // Database privileges are optional; a null list skips this step and leaves only the global
        // grant.
        if (param.getDbPrivileges() != null) {
            param.getDbPrivileges().forEach(p -> accessor.grant(param.getUsername(), names(p), p.getDbName()));
        }
        // The result comes from the request: isLocked is fixed to false and globalPrivileges
        // echoes the request list.
        return DbUser.builder().username(param.getUsername()).isLocked(false)
                .globalPrivileges(param.getGlobalPrivileges()).build();
    }

    @Override
    public void grantDbPrivilege(Long tenantId, String username, List<DbPrivilegeParam> privileges) {
        UserAccessor accessor = obAccessorFactory.createObAccessor(tenantId).user();
        // Makes one grant call per entry, in list order; a null list throws NullPointerException
        // at forEach.
        privileges.forEach(p -> accessor.grant(username, names(p), p.getDbName()));
    }

    /**
     * Maps each DbPrivType to its getValue() string, keeping order.
     */
    private static List<String> names(DbPrivilegeParam param) {
        return param.getPrivileges().stream().map(DbPrivType::getValue).collect(Collectors.toList());
    }
}
