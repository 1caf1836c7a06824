/*
 * Security-limit request for one user with a nullable isReset flag; unlike its siblings, it has no
 * builder.
 */
package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SetSecurityLimitRequest {
    private Boolean isReset;
    private String userName;
}
