package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogServiceClusterHelper {

    /**
     * Only the access key secret is replaced by this value in masked URLs; the endpoint, access id
     * and region stay visible.
     */
    private static final String MASKED_VALUE = "xxx";

    @Autowired
    private CredentialService credentialService;

    public String generateObjectStoreUrl(LogServiceClusterEntity logServiceCluster) {
        return generateObjectStoreUrl(logServiceCluster.getCredentialId(),
                logServiceCluster.getAttributes().getObjectStoragePath());
    }

    public String generateObjectStoreUrl(Long credentialId, String objectStoragePath) {
        return buildUrl(loadObjectStorageSecret(credentialId), objectStoragePath, false);
    }

    public String generateMaskedObjectStoreUrl(LogServiceClusterEntity logServiceCluster) {
        return generateMaskedObjectStoreUrl(logServiceCluster.getCredentialId(),
                logServiceCluster.getAttributes().getObjectStoragePath());
    }

    public String generateMaskedObjectStoreUrl(Long credentialId, String objectStoragePath) {
        return buildUrl(loadObjectStorageSecret(credentialId), objectStoragePath, true);
    }

    private ObjectStorageSecret loadObjectStorageSecret(Long credentialId) {
        Credential credential = credentialService.getCredential(credentialId);
        // A credential without an object storage secret fails here with COMMON_NOT_FOUND, carrying
        // the secret class and the credential id as message arguments.
        ExceptionUtils.require(credential.getObjectStorageSecret() != null,
                ErrorCodes.COMMON_NOT_FOUND, new Object[] {ObjectStorageSecret.class, credentialId});
        return credential.getObjectStorageSecret();
    }

    private String buildUrl(ObjectStorageSecret secret, String objectStoragePath, boolean usingMask) {
        String accessKeySecret = usingMask ? MASKED_VALUE : secret.getAccessKeySecret();

        // url format:
        // s3://<objectStoragePath>?host=<endpoint>&access_id=<accessKeyId>&access_key=<accessKeySecret>[&s3_region=<region>]
        String baseUrl = "s3://" + objectStoragePath;
        String baseParam = String.format("host=%s&access_id=%s&access_key=%s",
                secret.getEndpoint(), secret.getAccessKeyId(), accessKeySecret);
        // A null or empty region leaves the s3_region parameter out entirely.
        String regionParam = StringUtils.isNotEmpty(secret.getRegion()) ? "&s3_region=" + secret.getRegion() : "";

        return baseUrl + "?" + baseParam + regionParam;
    }

}
