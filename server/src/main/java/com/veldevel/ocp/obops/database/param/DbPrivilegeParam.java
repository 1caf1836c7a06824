/*
 * Privileges for one named database, as DbPrivType values that DbUserServiceImpl turns into their
 * string values before granting.
 */
package com.veldevel.ocp.obops.database.param;

import com.veldevel.ocp.obsdk.enums.DbPrivType;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbPrivilegeParam {

    private String dbName;
    private List<DbPrivType> privileges;
}
