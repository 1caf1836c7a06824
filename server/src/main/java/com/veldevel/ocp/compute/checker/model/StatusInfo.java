/*
 * Checker status snapshot with Lombok-generated accessors, constructors and builder.
 */
package com.veldevel.ocp.compute.checker.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class StatusInfo {

    private String status;

    private Long taskId;

    private int riskyCount;

    /**
     * Product names are kept as strings; ProductType.toStringList and fromValues convert them to
     * and from the enum.
     */
    private List<String> productTypes;
}
