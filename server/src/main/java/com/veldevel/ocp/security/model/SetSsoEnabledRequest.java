/*
 * Holds one primitive flag, so an unset value reads false, never null.
 */
package com.veldevel.ocp.security.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SetSsoEnabledRequest {

    private boolean enabled;
}
