/*
 * Filters a Binlog cluster query by status strings and cluster IDs, built through the builder or
 * the constructors.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Schema(description = "查询 Binlog 集群请求")
public class QueryBinlogClusterParam {

    List<String> statusList;

    List<Long> binlogClusterIdList;

}
