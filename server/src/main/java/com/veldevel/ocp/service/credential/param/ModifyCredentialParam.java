/*
 * Holds the name, description and password a modify request sets on a credential; it carries no
 * credential id.
 */
package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyCredentialParam {
    private String name;
    private String description;
    private String password;
}
