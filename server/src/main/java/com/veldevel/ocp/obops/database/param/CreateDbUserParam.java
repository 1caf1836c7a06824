/*
 * Request to create a user: name, password, global privilege names and per-database privileges,
 * which createUser skips when null.
 */
package com.veldevel.ocp.obops.database.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateDbUserParam {

    private String username;
    private String password;
    private List<String> globalPrivileges;
    private List<DbPrivilegeParam> dbPrivileges;
}
