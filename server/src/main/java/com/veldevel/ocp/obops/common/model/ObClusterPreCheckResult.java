/*
 * Jackson-serialized pre-check result for one cluster, whose fields the schema marks read-only,
 * that routes each check outcome into its embedded CheckResult.
 */
package com.veldevel.ocp.obops.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Schema(description = "Pre-check Results for Ob Operation")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ObClusterPreCheckResult {

    @JsonProperty("clusterId")
    @Schema(description = "集群ID", accessMode = Schema.AccessMode.READ_ONLY)
    private Long clusterId;

    @JsonProperty("clusterName")
    @Schema(description = "集群名", accessMode = Schema.AccessMode.READ_ONLY)
    private String clusterName;

    @JsonProperty("result")
    @Schema(description = "预检查结果", accessMode = Schema.AccessMode.READ_ONLY)
    private CheckResult result = new CheckResult();

    /**
     * Returns the message count after the call: two successes give 2, one failure then resets the
     * count to 1, and a later success leaves it at 1.
     */
    public int put(boolean valid, String message) {
        if (valid) {
            result.valid(message);
        } else {
            result.invalid(message);
        }
        return result.getMessages().size();
    }

}
