/*
 * Creates SSH credential holders only through static factories, each of which checks the username,
 * sets the auth type and fills one config object while leaving the other null. Lombok @Data adds
 * public setters, so these fields can still be changed after creation.
 */
package com.veldevel.ocp.executor.internal.auth.ssh;

import com.veldevel.ocp.executor.internal.constant.enums.SshAuthType;
import com.veldevel.ocp.executor.internal.util.ValidateUtils;

import lombok.Data;

@Data
public class SshAuthentication {

    /**
     * Tells which config holds the credentials: PASSWORD goes with passwordAuthConfig, PRIVATE_KEY
     * with privateKeyAuthConfig.
     */
    private SshAuthType authType;
    private PasswordAuthConfig passwordAuthConfig;
    private PrivateKeyAuthConfig privateKeyAuthConfig;

    /**
     * Private, so outside code can only get instances from the factory methods below.
     */
    private SshAuthentication() {}

    public static SshAuthentication userPass(String username, String password) {
        // Only the username is checked here; the password is passed on unchanged.
        ValidateUtils.requireNotBlank(username, "username");

        SshAuthentication authentication = new SshAuthentication();
        authentication.setAuthType(SshAuthType.PASSWORD);
        authentication.setPasswordAuthConfig(PasswordAuthConfig.builder()
            .username(username)
            .password(password)
            .build());

        return authentication;
    }

    public static SshAuthentication privateKey(String username, String privateKey) {
        ValidateUtils.requireNotBlank(username, "username");

        SshAuthentication authentication = new SshAuthentication();
        authentication.setAuthType(SshAuthType.PRIVATE_KEY);
        authentication.setPrivateKeyAuthConfig(PrivateKeyAuthConfig.builder()
            .username(username)
            .privateKey(privateKey)
            .build());

        return authentication;
    }

    /**
     * Same as the two-argument form, but also records the key passphrase, which that form never
     * sets on the builder.
     */
    public static SshAuthentication privateKey(String username, String privateKey, String passphrase) {
        ValidateUtils.requireNotBlank(username, "username");

        SshAuthentication authentication = new SshAuthentication();
        authentication.setAuthType(SshAuthType.PRIVATE_KEY);
        authentication.setPrivateKeyAuthConfig(PrivateKeyAuthConfig.builder()
            .username(username)
            .privateKey(privateKey)
            .passphrase(passphrase)
            .build());

        return authentication;
    }

}
