/*
 * Jackson-mapped holder for a proxy configuration document, whose JSON keys are the capitalized
 * names given in each @JsonProperty rather than the field names; Lombok @Data supplies accessors,
 * equals and hashCode.
 */
package com.veldevel.ocp.configurl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ObProxyConfigWithTemplate {

    @JsonProperty("ObRootServiceInfoUrlTemplate")
    private String obRootServiceInfoUrlTemplate;

    @JsonProperty("ObRootServiceInfoUrlTemplateV2")
    private String obRootServiceInfoUrlTemplateV2;

    @JsonProperty("ObClusterList")
    private List<String> obClusterList;

    @JsonProperty("ObProxyBinUrl")
    private String obProxyBinUrl;

    @JsonProperty("GetTenantInfoUrl")
    private String getTenantInfoUrl;

    @JsonProperty("Version")
    private String version;

    @JsonProperty("ObProxyDatabaseInfo")
    private ObProxyConfig.DatabaseInfo obProxyDatabaseInfo;

    /**
     * Builds an instance carrying only the version; every other field stays null, including the
     * list and the nested database info.
     */
    public static ObProxyConfigWithTemplate versionOnly(String version) {
        ObProxyConfigWithTemplate config = new ObProxyConfigWithTemplate();
        config.setVersion(version);
        return config;
    }

}
