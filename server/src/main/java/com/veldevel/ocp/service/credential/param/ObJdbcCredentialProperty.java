/*
 * Holds a login for an OB tenant: the cluster by id and name, the tenant, the user and the
 * password, which is kept out of toString output.
 */
package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObJdbcCredentialProperty {
    private Long clusterId;
    private String clusterName;
    private String tenantName;
    private String username;
    @ToString.Exclude
    private String password;
}
