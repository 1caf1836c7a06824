/*
 * Holds a name pattern for querying Binlog cluster parameter templates.
 */
package com.veldevel.ocp.binlog.request;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class QueryBinlogClusterParameterTemplateRequest {
    private String nameLike;
}
