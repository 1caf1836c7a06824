/*
 * Carries the ids of the credentials to export and a secret string supplied with the export
 * request.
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
public class ExportCredentialParam {
    private List<Long> credentialIds;
    private String secret;
}
