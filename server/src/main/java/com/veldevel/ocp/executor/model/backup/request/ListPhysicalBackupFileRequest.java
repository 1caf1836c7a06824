/*
 * Lombok data holder with storage type, bucket, object name, domain, region, key pair and a mode
 * string; every field is a nullable String set through the builder, constructors or setters.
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
public class ListPhysicalBackupFileRequest {
    private String backupStorageType;
    private String bucketName;
    private String objectName;
    private String accessDomainName;
    private String region;
    private String accessKeyId;
    /**
     * Left out of the Lombok-generated toString, so logging the request omits this value.
     */
    @ToString.Exclude
    private String accessKeySecret;
    private String mode;

    public static class ListPhysicalBackupFileRequestBuilder {}
}
