/*
 * Lombok data holder for an SSH check with two boolean flags, connectable and sudo without
 * password, both false by default.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckSshConnectResult {
    private boolean connectable;
    private boolean sudoWithoutPasswd;
}
