/*
 * Deploy settings for a binlog server: where to install it, which user runs it, how to reach its
 * metadb, whether to initSchema, and the nodeIp.
 */
package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.task.AsyncTaskRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DeployBinlogServerRequest extends AsyncTaskRequest {
    private String installPath;
    private String runUser;
    private String metadbHost;
    private Integer metadbPort;
    private String metadbUser;
    private String metadbPassword;
    private String metadbDatabase;
    /**
     * Wrapper Boolean, so besides true and false it can be null when not set.
     */
    private Boolean initSchema;
    private String nodeIp;
}
