/*
 * Describes one table column: its name, data type text, nullability flag, default value and
 * comment. Every field is a boxed or reference type, so any of them may be null.
 */
package com.veldevel.ocp.obsdk.operator.sql.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObColumn {

    private String columnName;
    private String dataType;
    private Boolean nullable;
    private String defaultValue;
    private String comment;
}
