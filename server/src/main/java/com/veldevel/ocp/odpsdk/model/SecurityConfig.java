/*
 * Mutable Lombok value object whose fields Jackson maps to fixed JSON keys.
 */
package com.veldevel.ocp.odpsdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
@Setter
@Builder
public class SecurityConfig {
    @JsonProperty("sourceType")
    private String sourceType;

    /**
     * The JSON keys "CA", "publicKey" and "privateKey" differ from the Java field names, so
     * renaming a field keeps the wire format but editing an annotation value changes it.
     */
    @JsonProperty("CA")
    private String caPath;

    @JsonProperty("publicKey")
    private String serverCertPath;

    @JsonProperty("privateKey")
    private String privateKeyPath;
}
