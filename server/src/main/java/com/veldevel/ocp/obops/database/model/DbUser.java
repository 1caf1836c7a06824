/*
 * Lombok data holder for a tenant user: name, lock state and global privilege names.
 */
package com.veldevel.ocp.obops.database.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbUser {

    private String username;
    private Boolean isLocked;
    private List<String> globalPrivileges;
}
