/*
 * Declares the credential operations that callers use without depending on an implementation.
 * These cover creating, replacing, modifying and deleting stored credentials, and searching them
 * whole or by page. They also cover looking up OB and proxy passwords, validation, binding to
 * resources, import and export through uploaded files and Spring resources, and changing the
 * encryption secret. CredentialServiceImpl serves the private deployment.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stored credentials: SSH and agent secrets of hosts, passwords of database users, keys of object
 * storage.
 */
public interface CredentialService {

    ValidationResult validateCredential(ValidateCredentialParam request);

    List<ValidationResult> batchValidateCredential(BatchValidateCredentialParam request);

    Credential createCredential(CreateCredentialParam param);

    /**
     * Like createCredential, but a credential of the same target (for OB: cluster, tenant and
     * user) is replaced.
     */
    Credential createOrReplaceCredential(CreateCredentialParam param);

    Credential modifyCredential(Long credentialId, ModifyCredentialParam param);

    void batchDeleteCredential(DeleteCredentialParam param);

    void deleteCredential(Long credentialId);

    void deleteCredentialAccessByResourceIdIn(AccessTargetType resourceType, List<Long> resourceIdList);

    void bindCredentialAndResources(Long credentialId, List<Long> resourceIdList);

    void unbindCredentialAndResources(Long credentialId, List<Long> resourceIdList);

    /**
     * In CredentialServiceImpl the page is cut from the full matching list in memory, and the
     * total is that list's size.
     */
    Page<Credential> listCredentialsPagination(SearchCredentialParam param, Pageable pageable);

    List<Credential> listCredentials(SearchCredentialParam param);

    List<Credential> listCredentials(AccessTargetType resourceType);

    /**
     * In CredentialServiceImpl the ids are compared with the credentials' own ids, so the result
     * keeps the credentials of the type whose id is listed.
     */
    List<Credential> listCredentials(AccessTargetType resourceType, List<Long> resourceIdsList);

    Credential getCredential(Long credentialId);

    /**
     * Identifies the cluster by name. The overload below takes a cluster id and, in
     * CredentialServiceImpl, matches it against the id kept inside each secret rather than against
     * a column.
     */
    String acquireObPassword(String clusterName, String tenantName, String username);

    String acquireObPassword(Long clusterId, String tenantName, String username);

    String acquireOdpPassword(String clusterName);

    /**
     * In CredentialServiceImpl these come in ascending credential id order, and acquireObPassword
     * returns the first of them.
     */
    List<String> findAllObJdbcPasswords(String clusterName, String tenantName, String username);

    Resource exportCredentials(ExportCredentialParam request);

    CredentialValidateResult importCredentialPreCheck(String secret, MultipartFile file);

    CredentialValidateResult importCredential(String secret, List<Long> numbers, MultipartFile file);

    void recalculateCredentials(String oldSecret, String newSecret);

    void updateEncryptSecretKey(String newSecret);

    MetricOnlyConfig searchMetricOnlyConfig();
}
