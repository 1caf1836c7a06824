/*
 * Groups optional HTTP and SSH credentials in one Lombok-built value; any field not set on the
 * builder stays null.
 */
package com.veldevel.ocp.executor.internal.auth;

import com.veldevel.ocp.executor.internal.auth.http.HttpAuthentication;
import com.veldevel.ocp.executor.internal.auth.ssh.SshAuthentication;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Authentication {
    private HttpAuthentication httpAuth;
    private SshAuthentication sshAuth;
}
