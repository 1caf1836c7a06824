/*
 * Stored, named set of obproxy parameter name/value pairs, with an id and a description.
 */
package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.obproxyops.param.ObproxyParameterParam;

import java.util.List;

import lombok.Data;

@Data
public class ObproxyParameterTemplate {
    private Long id;
    private String name;
    private String description;
    private List<ObproxyParameterParam> parameters;
}
