package com.veldevel.ocp.perf.sql.tuning.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
public class IndexCreationAdvice extends SqlAdvice {
    private String tableName;
    private List<String> columnNames;
    private String ddl;
    private LocalityType localityType;

    /** Whether the index is local to each partition or global over the table. */
    public enum LocalityType {
        LOCAL, GLOBAL
    }
}
