/*
 * Holds one metric's ranking: the metric name, its unit and the top resources, each pairing a
 * resource object such as a cluster or tenant with its value.
 */
package com.veldevel.ocp.statistics.overview.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class OverviewResources<T> {

    private String metric;
    private String unit;
    private List<Resource<T>> topResources;

    @Data
    @AllArgsConstructor
    public static class Resource<T> {

        private T resourceType;
        private Double data;
    }
}
