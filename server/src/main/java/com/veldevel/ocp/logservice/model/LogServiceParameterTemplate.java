/*
 * Lombok data holder of a parameter template: a name and description, an ordered list of
 * name/value items, and who created and last updated it, and when.
 */
package com.veldevel.ocp.logservice.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named set of cluster parameter values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceParameterTemplate {
    private Long id;
    private String name;
    private String description;
    private List<ParameterItem> parameters;
    private String createUser;
    private String updateUser;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;

    /**
     * One name/value pair. The value is always a string, and the same item type is reused by the
     * template request body.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParameterItem {
        private String name;
        private String value;
    }
}
