/*
 * Outcome of validating credentials: an overall flag and the list of credentials.
 */
package com.veldevel.ocp.core.model.credential;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CredentialValidateResult {
    private Boolean valid;
    private List<Credential> credentials;
}
