/*
 * Every getter reads its key through PropertyService and parses it with one of the helpers
 * getString, getBoolean, getLong or getList, which treat a missing or blank value as unset and
 * return the getter's default. Nothing is cached here, so each call sees PropertyService's current
 * values. getConfigAddress falls back on getOcpAddress, and getMonitorDbProperties bundles six
 * keys into one immutable value.
 */
package com.veldevel.ocp.core.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

/**
 * Typed access to the platform's config properties (see {@link PropertyService}); each getter names its key and
 * the default used when the key is unset.
 */
@Component
public class PropertyManager {

    /**
     * Each key below is read in exactly one method of this class; the constants are public, so
     * other classes can name the same keys.
     */
    public static final String OCP_SITE_URL = "ocp.site.url";
    public static final String CONFIG_URL_SITE_URL = "ocp.config-url.site.url";
    public static final String CONFIG_URL_USE_REQUEST_ADDRESS = "ocp.config-url.use-request-address";
    public static final String VPC_MODE_ENABLED = "ocp.vpc.mode.enabled";
    public static final String OB_CLOUD = "ocp.ob-cloud.enabled";
    public static final String OCP_VERSION = "ocp.version";
    public static final String OCP_AGENT_VERSION = "ocp.agent.version";
    public static final String SUPPORTED_ARCHITECTURE = "ocp.supported.architecture";
    public static final String FILE_LOCAL_DIR = "ocp.file.local.dir";
    public static final String FILE_BUCKET_TYPE = "ocp.file.bucket-type";
    public static final String SYS_PACKAGE_BUCKET = "ocp.file.sys-package.bucket";
    public static final String PACKAGE_SIGNATURE_CHECK_ENABLED = "ocp.software-package.signature.check.enabled";
    public static final String PACKAGE_SIGNATURE_KEYWORDS = "ocp.software-package.signature.keywords";
    public static final String PACKAGE_SIGNATURE_INVALID_KEYWORDS =
            "ocp.software-package.signature.invalid-keywords";
    public static final String SOFTWARE_PACKAGE_MAX_COUNT = "ocp.software-package.max-count";
    public static final String SOFTWARE_PACKAGE_MAX_TOTAL_SIZE_GIB = "ocp.software-package.max-total-size-gib";
    public static final String REPORT_CENTER_RETENTION_DAYS = "ocp.report-center.retention-days";
    public static final String STATS_GATHER_QUERY_OVERVIEW_TIMEOUT_SECONDS =
            "ocp.stats-gather.query-overview.timeout-seconds";
    public static final String GENERATE_DEFERRED_SNAPSHOT_CONCURRENCY =
            "ocp.perf.snapshot.generate-deferred.concurrency";
    public static final String MONITORDB_HOST = "ocp.monitordb.host";
    public static final String MONITORDB_PORT = "ocp.monitordb.port";
    public static final String MONITORDB_USERNAME = "ocp.monitordb.username";
    public static final String MONITORDB_PASSWORD = "ocp.monitordb.password";
    public static final String MONITORDB_PUBLIC_KEY = "ocp.monitordb.public-key";
    public static final String MONITORDB_DATABASE = "ocp.monitordb.database";

    private final PropertyService propertyService;

    public PropertyManager(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    /**
     * Raw lookup with no trimming and no default; returns null when neither the table nor the
     * environment holds the key.
     */
    public String getProperty(String key) {
        return propertyService.getProperty(key);
    }

    public String getOcpAddress() {
        return getString(OCP_SITE_URL, "http://127.0.0.1:8080");
    }

    /** The address hosts use to reach the config URL; the site address unless set apart. */
    public String getConfigAddress() {
        return getString(CONFIG_URL_SITE_URL, getOcpAddress());
    }

    public boolean isConfigUrlUseRequestAddress() {
        return getBoolean(CONFIG_URL_USE_REQUEST_ADDRESS, false);
    }

    public boolean isVpcModeEnabled() {
        return getBoolean(VPC_MODE_ENABLED, false);
    }

    public boolean isObCloud() {
        return getBoolean(OB_CLOUD, false);
    }

    public String getOcpVersion() {
        return getString(OCP_VERSION, "4.3.0");
    }

    public String getOcpAgentFullVersion() {
        return getString(OCP_AGENT_VERSION, "4.3.0-20240101000000");
    }

    public List<String> getOcpSupportedArchitecture() {
        // Comma-separated; with the key unset this yields [x86_64, aarch64].
        return getList(SUPPORTED_ARCHITECTURE, "x86_64,aarch64");
    }

    public String getFileLocalDir() {
        return getString(FILE_LOCAL_DIR, "/tmp/ocp/files");
    }

    public String getBucketType() {
        return getString(FILE_BUCKET_TYPE, "LOCAL");
    }

    public String getSysPackageBucket() {
        return getString(SYS_PACKAGE_BUCKET, "sys_package");
    }

    /**
     * The return type is boxed, but the value is never null, since getBoolean returns a primitive.
     */
    public Boolean getPackageSignatureCheckEnabled() {
        return getBoolean(PACKAGE_SIGNATURE_CHECK_ENABLED, false);
    }

    public List<String> getPackageSignatureKeywordsList() {
        return getList(PACKAGE_SIGNATURE_KEYWORDS, "Signature");
    }

    public List<String> getPackageSignatureInvalidKeywordsList() {
        // With the key unset the list is [NOT OK, BAD]; the space inside NOT OK survives because
        // only the ends of each item are trimmed.
        return getList(PACKAGE_SIGNATURE_INVALID_KEYWORDS, "NOT OK,BAD");
    }

    public long getSoftwarePackageMaxCount() {
        return getLong(SOFTWARE_PACKAGE_MAX_COUNT, 500L);
    }

    public long getSoftwarePackageMaxTotalSizeGiB() {
        return getLong(SOFTWARE_PACKAGE_MAX_TOTAL_SIZE_GIB, 100L);
    }

    public int getReportCenterRetentionDays() {
        // The cast keeps only the low 32 bits, so a stored value above Integer.MAX_VALUE comes out
        // wrapped, not clamped.
        return (int) getLong(REPORT_CENTER_RETENTION_DAYS, 30L);
    }

    public int getStatsGatherQueryOverviewTimeoutSeconds() {
        return (int) getLong(STATS_GATHER_QUERY_OVERVIEW_TIMEOUT_SECONDS, 60L);
    }

    public int getGenerateDeferredSnapshotConcurrency() {
        return (int) getLong(GENERATE_DEFERRED_SNAPSHOT_CONCURRENCY, 4L);
    }

    /** The monitordb connection settings. */
    public MonitorDbProperties getMonitorDbProperties() {
        // Each field has its own default; password and public key default to empty strings, so a
        // caller cannot tell an unset key from one set blank.
        return MonitorDbProperties.builder()
                .host(getString(MONITORDB_HOST, "127.0.0.1"))
                .port(getString(MONITORDB_PORT, "3306"))
                .username(getString(MONITORDB_USERNAME, "ocp"))
                .password(getString(MONITORDB_PASSWORD, ""))
                .publicKey(getString(MONITORDB_PUBLIC_KEY, ""))
                .database(getString(MONITORDB_DATABASE, "monitordb"))
                .build();
    }

    /**
     * A null, empty or whitespace-only value counts as unset, and a set value loses its
     * surrounding whitespace, e.g. ' LOCAL ' gives 'LOCAL'.
     */
    String getString(String key, String defaultValue) {
        String value = propertyService.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    boolean getBoolean(String key, boolean defaultValue) {
        String value = propertyService.getProperty(key);
        // Boolean.parseBoolean accepts only 'true', in any letter case; any other set value, such
        // as 'yes' or '1', reads as false rather than as the default.
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    long getLong(String key, long defaultValue) {
        String value = propertyService.getProperty(key);
        // A set value that is not a whole number makes Long.parseLong throw NumberFormatException
        // out of the calling getter; the default applies only to blank values.
        return StringUtils.isBlank(value) ? defaultValue : Long.parseLong(value.trim());
    }

    List<String> getList(String key, String defaultValue) {
        // Goes through getString, so an unset key falls back to the default list text; the
        // emptiness check below only matters when that default is itself blank.
        String value = getString(key, defaultValue);
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        // Splits on commas, trims each piece and drops empty ones, so 'a, ,b,' gives [a, b].
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * The monitordb connection settings; the port is text as the settings hold it.
     */
    @Value
    @With
    @AllArgsConstructor
    @lombok.Builder(toBuilder = true, builderClassName = "Builder")
    public static class MonitorDbProperties {

        String host;
        String port;
        String username;
        String password;
        String publicKey;
        String database;
    }
}
