/*
 * Names one stored credential by id, together with its target type, for a validation request to
 * check.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ValidateCredentialParam {
    private AccessTargetType targetType;
    private Long credentialId;
}
