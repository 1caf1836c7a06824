/*
 * Login for an OB tenant over JDBC: cluster by id and name, tenant, user and password.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObJdbcSecret {
    private Long clusterId;
    private String clusterName;
    private String tenantName;
    private String username;
    private String password;
}
