package com.veldevel.ocp.executor.model.logservice.request;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Where the log service is installed and who runs it. The token is set for async calls.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class LogServiceBaseRequest {
    private String installPath;
    private String runUser;
    /**
     * Token of the async agent task this request starts; set before the request is sent.
     */
    private String taskToken;
}
