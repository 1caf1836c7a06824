/*
 * Wraps a list of ServiceNameInfo entries.
 */
package com.veldevel.ocp.configurl.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServiceNameInfoResult {

    private List<ServiceNameInfo> serviceNameData;

    /**
     * Builds the result with a new empty ArrayList instead of the builder's default null, so
     * callers can iterate or add without a null check.
     */
    public static ServiceNameInfoResult emptyResult() {
        return ServiceNameInfoResult.builder().serviceNameData(new ArrayList<>()).build();
    }

}
