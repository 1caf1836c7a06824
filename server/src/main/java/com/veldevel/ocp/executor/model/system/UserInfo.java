/*
 * Describes one account by name and whether it exists, with its uid, gid and home directory all
 * kept as text.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo {
    private String userName;
    private boolean exists;
    private String uid;
    private String gid;
    private String homeDir;
}
