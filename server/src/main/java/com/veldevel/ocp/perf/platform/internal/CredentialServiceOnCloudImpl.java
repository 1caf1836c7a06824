/*
 * Resolves database passwords for a cloud deployment. acquireObPassword sends the ocp_monitor user
 * to configuration held in ConfigsOfOas, where the password is decrypted with Druid's ConfigTools
 * when a public key is configured. Every other user is looked up in an in-memory map keyed by
 * cluster, tenant and user name. findAllObJdbcPasswords reuses that single lookup and wraps its
 * result in a one-element list.
 */
package com.veldevel.ocp.perf.platform.internal;

import com.alibaba.druid.filter.config.ConfigTools;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.ConfigsOfOas;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
public class CredentialServiceOnCloudImpl implements CredentialService {

    /**
     * Lookup key for the password map. The Lombok-generated equals and hashCode cover all three
     * fields, so a key built fresh for each lookup matches a stored entry only when the cluster,
     * tenant and user names are all equal. String equality is case-sensitive, so "Root" and "root"
     * are different keys.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    private static class CredentialKey {

        String clusterName;
        String tenantName;
        String username;
    }

    /**
     * A ConcurrentHashMap lets lookups run from several threads without extra locking. get returns
     * null for an absent key. Null fields inside a CredentialKey are allowed because the key
     * object itself is never null.
     */
    private Map<CredentialKey, String> credentials = new ConcurrentHashMap<>();

    @Override
    public ValidationResult validateCredential(ValidateCredentialParam request) {
        return null;
    }

    @Override
    public List<ValidationResult> batchValidateCredential(BatchValidateCredentialParam request) {
        return null;
    }

    @Override
    public Credential createCredential(CreateCredentialParam param) {
        return null;
    }

    @Override
    public Credential createOrReplaceCredential(CreateCredentialParam param) {
        return null;
    }

    @Override
    public Credential modifyCredential(Long credentialId, ModifyCredentialParam param) {
        return null;
    }

    @Override
    public void batchDeleteCredential(DeleteCredentialParam param) {}

    @Override
    public void deleteCredential(Long credentialId) {}

    @Override
    public void deleteCredentialAccessByResourceIdIn(AccessTargetType resourceType, List<Long> resourceIdList) {}

    @Override
    public void bindCredentialAndResources(Long credentialId, List<Long> resourceIdList) {}

    @Override
    public void unbindCredentialAndResources(Long credentialId, List<Long> resourceIdList) {}

    @Override
    public Page<Credential> listCredentialsPagination(SearchCredentialParam param, Pageable pageable) {
        return null;
    }

    @Override
    public List<Credential> listCredentials(SearchCredentialParam param) {
        return null;
    }

    @Override
    public List<Credential> listCredentials(AccessTargetType resourceType) {
        return null;
    }

    @Override
    public List<Credential> listCredentials(AccessTargetType resourceType, List<Long> resourceIdsList) {
        return null;
    }

    @Override
    public Credential getCredential(Long credentialId) {
        return null;
    }

    /**
     * username must be non-null, because equalsIgnoreCase is called on it. The match ignores case,
     * so "OCP_MONITOR" also takes the configuration path. In that case clusterName and tenantName
     * are ignored.
     */
    @Override
    public String acquireObPassword(String clusterName, String tenantName, String username) {
        // The monitor password comes from configuration, decrypted when a public key is set
        if (username.equalsIgnoreCase("ocp_monitor")) {
            // The configuration bean is fetched from BeanUtils on every call rather than kept in a
            // field.
            ConfigsOfOas configsOnCloud =
                    BeanUtils.getBean(ConfigsOfOas.class);
            String publicKey = configsOnCloud.getOcpMonitorPublicKey();
            String password = configsOnCloud.getOcpMonitorPassword();
            try {
                // Decryption runs only for a non-blank key. A null, empty or whitespace-only key
                // skips the try body and falls through to the plain configured value.
                if (StringUtils.isNotBlank(publicKey)) {
                    return ConfigTools.decrypt(publicKey, password);
                }
            } catch (Exception e) {
                log.warn("Fail to decrypt password for ocp_monitor");
                // The warning does not include the exception. The cause travels inside the
                // RuntimeException thrown to the caller.
                throw new RuntimeException(e);
            }
            // With no public key, the configured password is returned as stored, with no
            // decryption.
            return configsOnCloud.getOcpMonitorPassword();
        }
        // For any other user this is an exact three-field match, and it yields null when no entry
        // exists.
        return credentials.get(new CredentialKey(clusterName, tenantName, username));
    }

    @Override
    public String acquireObPassword(Long clusterId, String tenantName, String username) {
        return "";
    }

    @Override
    public String acquireOdpPassword(String clusterName) {
        return null;
    }

    @Override
    public List<String> findAllObJdbcPasswords(String clusterName, String tenantName, String username) {
        // Collections.singletonList accepts null, so an unknown user gives a one-element list
        // holding null rather than an empty list.
        return Collections.singletonList(acquireObPassword(clusterName, tenantName, username));
    }

    @Override
    public Resource exportCredentials(ExportCredentialParam request) {
        throw ExceptionUtils.newException(NotImplementedException.class, request);
    }

    @Override
    public CredentialValidateResult importCredentialPreCheck(String secret, MultipartFile file) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public CredentialValidateResult importCredential(String secret, List<Long> numbers, MultipartFile file) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void recalculateCredentials(String oldSecret, String newSecret) {}

    @Override
    public void updateEncryptSecretKey(String newSecret) {}

    @Override
    public MetricOnlyConfig searchMetricOnlyConfig() {
        return null;
    }
}
