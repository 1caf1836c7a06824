/*
 * Contract for the users of one tenant: listing, lookup by name, creation with global and
 * per-database privileges, and extra database grants for an existing user.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.DbUser;
import com.veldevel.ocp.obops.database.param.CreateDbUserParam;
import com.veldevel.ocp.obops.database.param.DbPrivilegeParam;

import java.util.List;

public interface DbUserService {

    List<DbUser> listUsers(Long tenantId);

    /**
     * The user, or OB_USER_NAME_NOT_FOUND.
     */
    DbUser getUser(Long tenantId, String username);

    DbUser createUser(Long tenantId, CreateDbUserParam param);

    void grantDbPrivilege(Long tenantId, String username, List<DbPrivilegeParam> privileges);
}
