/*
 * Request body naming a binlog cluster parameter template and the name/value pairs it sets; Lombok
 * supplies accessors and no-arg and all-args constructors for both classes.
 */
package com.veldevel.ocp.binlog.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create or update a binlog cluster parameter template.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterParameterTemplateRequest {

    private String name;

    private String description;

    /**
     * Each entry pairs a parameter name with the value the template gives it.
     */
    private List<BinlogClusterParameterParam> parameters;

    @Data
@NoArgsConstructor
@AllArgsConstructor
    public static class BinlogClusterParameterParam {

        private String name;

        private String value;
    }
}
