/*
 * Lombok-generated data holder for a checker's state: a status string, its task id, the risky item
 * count and related product types.
 */
package com.veldevel.ocp.compute.checker.internal.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SystemCheckerStatusInfo {

    private String status;

    private Long taskId;

    private int riskyCount;

    private List<String> productTypes;

}
