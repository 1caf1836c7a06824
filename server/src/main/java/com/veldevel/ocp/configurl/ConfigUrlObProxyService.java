/*
 * Builds the configuration a proxy downloads to find its database clusters. It comes in two
 * shapes: one with a root-service URL per cluster, and one with a cluster list plus URL templates.
 * Both paths take cluster names from ConfigServerCacheHolder, filtered by region group and proxy
 * cluster. They resolve a base address from the current request or from the multi-zone service,
 * and attach metadb connection details built by databaseInfo. A version string, an MD5 over cached
 * root-server info and the other fields, lets a proxy ask for just the version and refetch only
 * when it changes. The metadb password comes from a JSON property that init parses once at
 * startup.
 */
package com.veldevel.ocp.configurl;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.encrypt.TextEncryptor;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.configurl.cache.ConfigServerCacheHolder;
import com.veldevel.ocp.configurl.model.GetObProxyConfigParam;
import com.veldevel.ocp.configurl.model.ObProxyConfig;
import com.veldevel.ocp.configurl.model.ObProxyConfigWithTemplate;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConfigUrlObProxyService {

    /**
     * Filled in order with base address, user ID, UID and cluster name, so the cluster name lands
     * in the ObRegion parameter, which version later reads back as the cluster name.
     */
    private static final String CONFIG_URL_FORMAT = "%s/services?Action=ObRootServiceInfo&User_ID=%s&UID=%s&ObRegion=%s";
    private static final String PROXY_BIN_URL_FORMAT = "%s/client?Action=GetObProxy&User_ID=%s&UID=%s";
    private static final String GET_SERVICE_NAME_INFO_FORMAT =
            "%s/services?Action=GetObTenantInfoByServiceNames&ObproxyClusterName=%s";

    /**
     * String.format fills only the %s slots; the ${...} placeholders pass through unchanged for
     * the proxy to substitute per cluster.
     */
    private static final String CONFIG_URL_FORMAT_TEMPLATE =
            "%s/services?Action=ObRootServiceInfo&User_ID=%s&UID=%s&ObRegion=${ObRegion}";
    private static final String CONFIG_URL_FORMAT_TEMPLATE_V2 =
            "%s/services?Action=ObRootServiceInfo&User_ID=%s&UID=%s&version=2&ObCluster=${ObCluster}&ObClusterId=${OBClusterId}";

    // Encrypted metadb password used when none is configured
    private static final String DEFAULT_MD5_FOR_NULL_AUTH =
            "899f7ad059fc3a3c19dee85886a8f45a7e67dd4896dbeb93";
    @Value("${ocp.system.obproxy.metadb.cluster-name:obdv1}")
    private String metadbClusterName;
    @Value("${ocp.system.obproxy.metadb.database:obproxy}")
    private String metadbDatabase;
    @Value("${ocp.system.obproxy.metadb.user:root@obproxy}")
    private String metadbUser;
    @Value("${ocp.system.obproxy.metadb.enabled:false}")
    private boolean metadbEnabled;

    /**
     * JSON that maps cluster name to user name to encrypted password; the default is an empty
     * string.
     */
    @Value("${ocp.system.obproxy.metadb.sensitive-info:}")
    private String metadbSensitiveInfoStr;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private HttpServletRequest request;
    @Autowired
    private OcpMultiAzoneService multiAzoneService;
    @Autowired
    private ConfigServerCacheHolder configServerCacheHolder;

    /**
     * Set once in init and read by metadbPassword, which copes with it being null through
     * Optional.
     */
    private OBProxyMetaSensitiveInfo metaSensitiveInfo;

    @PostConstruct
    public void init() {
        metaSensitiveInfo = JsonUtils.fromJson(metadbSensitiveInfoStr, OBProxyMetaSensitiveInfo.class);
    }

    /**
     * As a field initializer this is ready at construction, before init runs.
     */
    private final TextEncryptor legacyEncryptor = Encryptors.ocpLegacy();

    /**
     * When versionOnly is set the full config is still built, because the version is a hash of it,
     * and then only the version is returned.
     */
    public ObProxyConfig getObProxyConfig(GetObProxyConfigParam param) {
        String obRegionGroup = param.getObRegionGroup();
        String obproxyClusterName = param.getObproxyClusterName();
        String userId = param.getUserId();
        String uid = param.getUid();
        boolean versionOnly = param.isVersionOnly();

        // Resolved once for the URLs built here, though databaseInfo resolves the address again on
        // its own.
        String configAddress = getConfigAddress();
        List<String> clusterNames = clusterNamesByClusterGroupAndObproxyCluster(obRegionGroup, obproxyClusterName);
        log.debug("Ob clusters response to obproxy:{}", clusterNames);

        // One entry per cluster, in the order the cache holder returns them after filtering.
        List<ObProxyConfig.ObRootServiceInfoUrl> obRootServiceInfoUrlList =
                clusterNames.stream()
                        .map(clusterName -> buildObRootServiceInfoUrl(param, configAddress, clusterName))
                        .collect(Collectors.toList());

        String obProxyBinUrl = String.format(PROXY_BIN_URL_FORMAT, configAddress, userId, uid);
        String serviceNameInfoUrl = String.format(GET_SERVICE_NAME_INFO_FORMAT, configAddress, obproxyClusterName);

        ObProxyConfig obProxyConfig = new ObProxyConfig();
        obProxyConfig.setObRootServiceInfoUrlList(obRootServiceInfoUrlList);
        obProxyConfig.setObProxyBinUrl(obProxyBinUrl);
        obProxyConfig.setObProxyDatabaseInfo(databaseInfo(userId, uid));
        // The hash covers only fields already set; the tenant info URL is not part of the version.
        obProxyConfig.setVersion(version(obProxyConfig));
        obProxyConfig.setGetTenantInfoUrl(serviceNameInfoUrl);
        if (!versionOnly) {
            return obProxyConfig;
        }
        return ObProxyConfig.versionOnly(obProxyConfig.getVersion());
    }

    private ObProxyConfig.ObRootServiceInfoUrl buildObRootServiceInfoUrl(GetObProxyConfigParam param,
            String configAddress, String clusterName) {
        String configUrl = String.format(CONFIG_URL_FORMAT,
                configAddress, param.getUserId(), param.getUid(), clusterName);
        return new ObProxyConfig.ObRootServiceInfoUrl(clusterName, configUrl);
    }

    /**
     * Follows the same flow as getObProxyConfig, but returns the cluster list and two URL
     * templates instead of one URL per cluster, leaving the proxy to fill in the cluster-specific
     * parts.
     */
    public ObProxyConfigWithTemplate getObProxyConfigWithTemplate(GetObProxyConfigParam param) {
        String obRegionGroup = param.getObRegionGroup();
        String obproxyClusterName = param.getObproxyClusterName();
        String userId = param.getUserId();
        String uid = param.getUid();
        boolean versionOnly = param.isVersionOnly();

        List<String> clusterNames = clusterNamesByClusterGroupAndObproxyCluster(obRegionGroup, obproxyClusterName);
        String configAddress = getConfigAddress();
        String obRootServiceInfoUrlTemplate = String.format(CONFIG_URL_FORMAT_TEMPLATE,
                configAddress, userId, uid);
        String obRootServiceInfoUrlTemplateV2 = String.format(CONFIG_URL_FORMAT_TEMPLATE_V2,
                configAddress, userId, uid);

        String obProxyBinUrl = String.format(PROXY_BIN_URL_FORMAT, configAddress, userId, uid);
        String serviceNameInfoUrl = String.format(GET_SERVICE_NAME_INFO_FORMAT, configAddress, obproxyClusterName);

        ObProxyConfigWithTemplate obProxyConfig = new ObProxyConfigWithTemplate();
        obProxyConfig.setObClusterList(clusterNames);
        obProxyConfig.setObProxyBinUrl(obProxyBinUrl);
        obProxyConfig.setObRootServiceInfoUrlTemplate(obRootServiceInfoUrlTemplate);
        obProxyConfig.setObRootServiceInfoUrlTemplateV2(obRootServiceInfoUrlTemplateV2);
        obProxyConfig.setObProxyDatabaseInfo(databaseInfo(userId, uid));
        // Computed before the tenant info URL is set, so that URL does not affect this hash
        // either.
        obProxyConfig.setVersion(version(obProxyConfig));
        obProxyConfig.setGetTenantInfoUrl(serviceNameInfoUrl);
        if (!versionOnly) {
            return obProxyConfig;
        }
        return ObProxyConfigWithTemplate.versionOnly(obProxyConfig.getVersion());
    }

    /**
     * Cluster names are read back from each URL's obRegion. Because cached root-server info is
     * part of the input, the version changes when a cluster's root servers change even if no URL
     * changes. The bin URL carries the base address, so different request addresses also give
     * different versions.
     */
    private String version(ObProxyConfig config) {
        List<String> clusterNames =
                config.getObRootServiceInfoUrlList().stream()
                        .map(ObProxyConfig.ObRootServiceInfoUrl::getObRegion)
                        .collect(Collectors.toList());
        String strForCalcMd5 =
                JsonUtils.toJsonString(getRootServicesByProxyConfig(clusterNames))
                        + JsonUtils.toJsonString(config.getObProxyDatabaseInfo())
                        + config.getObProxyBinUrl();
        return HashUtils.md5(strForCalcMd5);
    }

    /**
     * Unlike the per-cluster variant, the hash also covers both templates, whose text includes the
     * base address.
     */
    private String version(ObProxyConfigWithTemplate config) {
        String strForCalcMd5 =
                JsonUtils.toJsonString(getRootServicesByProxyConfig(config.getObClusterList()))
                        + JsonUtils.toJsonString(config.getObRootServiceInfoUrlTemplate())
                        + JsonUtils.toJsonString(config.getObRootServiceInfoUrlTemplateV2())
                        + JsonUtils.toJsonString(config.getObProxyDatabaseInfo())
                        + config.getObProxyBinUrl();
        return HashUtils.md5(strForCalcMd5);
    }

    /**
     * Concatenates cached root-server JSON strings in cluster order, passing null as the second
     * cache argument. Clusters whose lookup returns null add nothing, so an empty cluster list
     * yields an empty list and the hash still covers the other fields.
     */
    private List<String> getRootServicesByProxyConfig(List<String> clusterNames) {
        List<String> rootServiceJsonList = new ArrayList<>();
        for (String clusterName : clusterNames) {
            List<String> rootServerInfo = configServerCacheHolder.getRootServerInfo(clusterName, null);
            if (rootServerInfo != null) {
                rootServiceJsonList.addAll(rootServerInfo);
            }
        }
        return rootServiceJsonList;
    }

    /**
     * Walks configuredInfo, then metadbClusterName, then metadbUser; a missing level or an empty
     * string falls back to the default, so decrypt always receives a non-empty value. For example,
     * with {"obdv1":{"root@obproxy":"X"}} and the default cluster and user names, X is what gets
     * decrypted.
     */
    private String metadbPassword() {
        String encodePassword = Optional.ofNullable(metaSensitiveInfo)
                .map(OBProxyMetaSensitiveInfo::getConfiguredInfo)
                .map(stringMapMap -> stringMapMap.get(metadbClusterName))
                .map(stringStringMap -> stringStringMap.get(metadbUser))
                .filter(StringUtils::isNotEmpty)
                .orElse(DEFAULT_MD5_FOR_NULL_AUTH);
        return legacyEncryptor.decrypt(encodePassword);
    }

    /**
     * metaDataBase is a root-service URL for the metadb cluster, built like the per-cluster ones.
     * Database, user and password are filled in only when metadbEnabled is true; otherwise all
     * three are masked as "***".
     */
    private ObProxyConfig.DatabaseInfo databaseInfo(String userId, String uid) {
        ObProxyConfig.DatabaseInfo databaseInfo = new ObProxyConfig.DatabaseInfo();
        String configAddress = getConfigAddress();
        databaseInfo.setMetaDataBase(String.format(CONFIG_URL_FORMAT,
                configAddress, userId, uid, metadbClusterName));
        if (metadbEnabled) {
            databaseInfo.setDatabase(this.metadbDatabase);
            databaseInfo.setUser(this.metadbUser);
            databaseInfo.setPassword(metadbPassword());
        } else {
            databaseInfo.setDatabase("***");
            databaseInfo.setUser("***");
            databaseInfo.setPassword("***");
        }
        return databaseInfo;
    }

    /**
     * A blank group selects every cached cluster, and a whitespace-only group also counts as
     * blank. A non-empty proxy cluster name, even one that is only whitespace, then keeps only the
     * clusters that proxy cluster can connect to, preserving order. For example, [a, b, c] with
     * connectable {b, c, d} gives [b, c].
     */
    private List<String> clusterNamesByClusterGroupAndObproxyCluster(String groupName, String obproxyClusterName) {
        List<String> clusterNames;
        if (StringUtils.isBlank(groupName)) {
            clusterNames = configServerCacheHolder.getAllObClusterNames();
        } else {
            clusterNames = configServerCacheHolder.getObClusterNamesByGroupName(groupName);
        }

        if (StringUtils.isNotEmpty(obproxyClusterName)) {
            Set<String> connectableObclusterNames = configServerCacheHolder.getObClusterNamesByObProxyClusterName(obproxyClusterName);
            clusterNames = clusterNames.stream()
                    .filter(connectableObclusterNames::contains)
                    .collect(Collectors.toList());
        }
        return clusterNames;
    }


    /**
     * Uses the incoming request's address only when the property enables it and the call runs
     * inside a servlet request; otherwise, for example when called outside a request, the
     * multi-zone service's current address is used.
     */
    private String getConfigAddress() {
        if (propertyManager.isConfigUrlUseRequestAddress() && WebRequestUtils.isServletServerRequest()) {
            return WebRequestUtils.getRequestAddress(request);
        }
        return multiAzoneService.getCurrentConfigAddress();
    }

    /**
     * Target type that init parses the sensitive-info property into.
     */
    @Data
    private static class OBProxyMetaSensitiveInfo {
        /**
         * Outer key is the metadb cluster name, inner key the user name, value the encrypted
         * password.
         */
        private Map<String, Map<String, String>> configuredInfo;

        public OBProxyMetaSensitiveInfo() {
        }

        public OBProxyMetaSensitiveInfo(Map<String, Map<String, String>> configuredInfo) {
            this.configuredInfo = configuredInfo;
        }
    }
}
