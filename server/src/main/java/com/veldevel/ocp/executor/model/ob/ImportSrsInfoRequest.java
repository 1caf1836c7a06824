/*
 * Request for an asynchronous task that extends AsyncTaskRequest with an ObPath, the target
 * address and port, the root sys password and a tenant name.
 */
package com.veldevel.ocp.executor.model.ob;

import com.veldevel.ocp.common.util.json.MaskField;
import com.veldevel.ocp.executor.model.task.AsyncTaskRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ImportSrsInfoRequest extends AsyncTaskRequest {

    /**
     * The generated builder sets only the fields declared here; fields inherited from
     * AsyncTaskRequest are not part of it.
     */
    ObPath obPath;
    String address;
    Integer port;
    @MaskField
    String rootSysPassword;
    String tenantName;
}
