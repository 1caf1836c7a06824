/*
 * One outline: its id and name, database, sql id, content, concurrency number and SQL text.
 */
package com.veldevel.ocp.obsdk.accessor.database.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObOutline {

    private Long outlineId;
    private String outlineName;
    private String dbName;
    private String sqlId;
    private String outlineContent;
    private Long concurrentNum;
    private String sqlText;
}
