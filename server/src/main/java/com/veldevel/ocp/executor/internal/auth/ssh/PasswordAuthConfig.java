/*
 * Username and password pair for the SSH password login.
 */
package com.veldevel.ocp.executor.internal.auth.ssh;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PasswordAuthConfig {
    private String username;
    /**
     * Excluded from the generated toString, so printing the object does not show it.
     */
    @ToString.Exclude
    private String password;
}
