/*
 * Holds the proxy configuration payload that Jackson maps to capitalized JSON keys, such as the
 * field version appearing as "Version", with nested types for per-region URLs and database
 * details.
 */
package com.veldevel.ocp.configurl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ObProxyConfig {

    @JsonProperty(value = "ObRootServiceInfoUrlList")
    private List<ObRootServiceInfoUrl> obRootServiceInfoUrlList;
    @JsonProperty(value = "ObProxyBinUrl")
    private String obProxyBinUrl;
    @JsonProperty(value = "GetTenantInfoUrl")
    private String getTenantInfoUrl;
    @JsonProperty(value = "Version")
    private String version;
    @JsonProperty(value = "ObProxyDatabaseInfo")
    private DatabaseInfo obProxyDatabaseInfo;

    /**
     * Returns a config whose other four fields stay null, so callers can send only a version
     * value.
     */
    public static ObProxyConfig versionOnly(String version) {
        ObProxyConfig config = new ObProxyConfig();
        config.setVersion(version);
        return config;
    }

    /**
     * One entry per region, pairing a region name with its root service info URL.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ObRootServiceInfoUrl {

        @JsonProperty(value = "ObRegion")
        private String obRegion;
        @JsonProperty(value = "ObRootServiceInfoUrl")
        private String obRootServiceInfoUrl;
    }

    /**
     * Metadata and database names with the login user and password, carried inside the proxy
     * config.
     */
    @Data
    @NoArgsConstructor
    public static class DatabaseInfo {
        @JsonProperty(value = "MetaDataBase")
        private String metaDataBase;
        @JsonProperty(value = "DataBase")
        private String database;
        @JsonProperty(value = "User")
        private String user;
        @JsonProperty(value = "Password")
        private String password;
    }
}
