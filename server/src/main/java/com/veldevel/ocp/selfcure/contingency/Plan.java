package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.Params;

import java.util.Map;

import lombok.Data;

/**
 * One contingency plan made from a PlanDefinition for a source (event, user, …).
 */
@Data
public class Plan {
    private Long id;
    private String name;
    private Params params;
    private String sourceType;
    private String sourceId;
    private Map<String, String> customParams;
    private Status status;
    private Params analyzeResult;

    public enum Status {
        CREATED, ANALYZING, WAITING_CONFIRMATION, EXECUTING, SUCCESSFUL, FAILED, EXPIRED
    }
}
