package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One operator of a physical plan, as shown in a diagnosis.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlanOperationSummery {
    private Integer id;
    private Integer depth;
    private String operator;
    private String objectName;
    private Long rows;
    private Long cost;
}
