/*
 * Carries the inputs for an OBProxy cluster abnormal-status prompt. Each field marked with
 * PromptAttribute is tagged with an upper-case key, and the class reports a fixed prompt type and
 * the query it was built with.
 */
package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.ai.model.analyze.PromptAttribute;
import com.veldevel.ocp.ai.model.analyze.PromptPayload;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ObProxyStatusPromptPayload implements PromptPayload {

    /**
     * The query has no PromptAttribute tag, so it is returned through getQuery rather than as a
     * tagged field.
     */
    private String query;

    @PromptAttribute("OBPROXY_CLUSTER_NAME")
    private String obproxyClusterName;

    @PromptAttribute("OBPROXY_CLUSTER_VERSION")
    private String obproxyClusterVersion;

    @PromptAttribute("CURRENT_STATUS")
    private String currentStatus;

    @PromptAttribute("EXCEPTION_TYPE")
    private String exceptionType;

    @PromptAttribute("REASON")
    private String reason;

    @PromptAttribute("SOLUTION")
    private String solution;

    @PromptAttribute("DIAGNOSIS_MESSAGE")
    private String diagnosisMessage;

    public ObProxyStatusPromptPayload(String query) {
        this.query = query;
    }

    /**
     * The prompt type is a fixed string, the same for every instance.
     */
    public String getPromptType() {
        return "OBPROXY_CLUSTER_ABNORMAL_STATUS";
    }

    public String getQuery() {
        return query;
    }
}
