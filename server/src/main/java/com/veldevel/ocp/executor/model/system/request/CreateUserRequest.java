/*
 * Request with the user name, group name, home directory, uid and gid for a new account; all are
 * strings, so any may be left null.
 */
package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateUserRequest {
    private String userName;
    private String groupName;
    private String homeDir;
    private String uid;
    private String gid;
}
