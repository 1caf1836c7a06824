/*
 * Request body carrying a template's name, description and parameter pairs.
 */
package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

@Data
public class ObproxyParameterTemplateRequest {
    private String name;
    private String description;
    private List<ObproxyParameterParam> parameters;
}
