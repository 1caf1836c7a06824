/*
 * Lombok data holder with a path and a boxed recursive flag, built via builder or constructors.
 */
package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FindBackupFileRequest {
    private String path;
    /**
     * Boxed Boolean, so it stays null if never set.
     */
    private Boolean recursive;

    public static class FindBackupFileRequestBuilder {}
}
