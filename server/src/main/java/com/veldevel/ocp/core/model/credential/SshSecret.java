/*
 * SSH login data with fields for a password and for a private key with its passphrase.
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
public class SshSecret {
    private String username;
    private String password;
    private String privateKey;
    private String passphrase;
}
