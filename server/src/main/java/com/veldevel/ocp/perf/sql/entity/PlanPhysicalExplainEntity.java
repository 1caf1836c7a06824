package com.veldevel.ocp.perf.sql.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One operator of a plan's physical explain (monitordb ob_hist_plan_explain). objectName is the
 * table with the index used in parentheses, e.g. "t1(idx_c1)".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlanPhysicalExplainEntity {
    @JsonProperty("Id")
    public Integer id;
    @JsonProperty("ParentId")
    public Integer parentId;
    @JsonProperty("Depth")
    public Integer depth;
    @JsonProperty("Operator")
    public String operator;
    @JsonProperty("ObjectOwner")
    public String objectOwner;
    @JsonProperty("ObjectName")
    public String objectName;
    @JsonProperty("ObjectAlias")
    public String objectAlias;
    @JsonProperty("Rows")
    public Long rows;
    @JsonProperty("Cost")
    public Long cost;
    @JsonProperty("Property")
    public String property;
}
