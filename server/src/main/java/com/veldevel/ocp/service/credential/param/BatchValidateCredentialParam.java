/*
 * Carries the ids of the stored credentials that one batch validation request should cover.
 */
package com.veldevel.ocp.service.credential.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchValidateCredentialParam {
    private List<Long> credentialIds;
}
