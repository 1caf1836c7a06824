/*
 * Lombok data holder with the same storage and key fields as ListPhysicalBackupFileRequest but no
 * mode field, built via builder, constructors or setters.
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
public class TestBackupStorageRequest {

    private String backupStorageType;
    private String bucketName;
    private String objectName;
    private String accessDomainName;
    private String region;
    private String accessKeyId;
    /**
     * Excluded from the generated toString so this value never appears in logged output.
     */
    @ToString.Exclude
    private String accessKeySecret;

    public static class TestBackupStorageRequestBuilder {}

}
