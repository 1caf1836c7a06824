/*
 * Holds a cluster name, a list of cluster statuses and a list of tag IDs. Lombok generates
 * accessors, equality, a builder, and no-arg and all-arg constructors.
 */
package com.veldevel.ocp.logservice.param;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListLogServiceClusterParam {
    private String name;
    private List<LogServiceClusterStatus> statusList;
    private List<Long> tagIdList;
}
