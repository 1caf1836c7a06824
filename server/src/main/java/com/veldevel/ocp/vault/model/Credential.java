/*
 * Pairs a secret's parsed labels with its value, with Lombok accessors and builder.
 */
package com.veldevel.ocp.vault.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Credential {

    private SecretLabels labels;

    private String value;
}
