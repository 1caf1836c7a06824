package com.veldevel.ocp.lb.manager.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * An object of the LB tree; info is its state set as JSON.
 */
@Data
@NoArgsConstructor
@SuperBuilder
public class LBObject {

    public Long id;

    public Long parentId;

    /**
     * Id of the object in the system that uses the load balancer.
     */
    public Long externalId;

    public String appName;

    public String serviceType;

    public JsonNode info;

    public LBObjectStatus status;

    public int errorCode;

    public String errorMessage;
}
