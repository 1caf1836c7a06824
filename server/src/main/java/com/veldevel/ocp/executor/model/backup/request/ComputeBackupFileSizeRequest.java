/*
 * Carries the same location and credential fields as the clean request but no timeout, with Lombok
 * supplying accessors, builder and constructors.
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
public class ComputeBackupFileSizeRequest {
    private String backupStorageType;
    private String bucketName;
    private String objectName;
    private String accessDomainName;
    private String region;
    private String accessKeyId;
    /**
     * Hidden only from toString output.
     */
    @ToString.Exclude
    private String accessKeySecret;
}
