/*
 * Lombok-generated holder for a storage location, access credentials and a timeout, built through
 * its builder or either constructor.
 */
package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanPhysicalBackupFileRequest {
    private String backupStorageType;
    private String bucketName;
    private String objectName;
    private String accessDomainName;
    private String region;
    private String accessKeyId;
    /**
     * Kept out of the generated toString so logging the request never prints the secret; equals
     * and hashCode still compare it.
     */
    @ToString.Exclude
    private String accessKeySecret;
    private Long timeoutMillis;
}
