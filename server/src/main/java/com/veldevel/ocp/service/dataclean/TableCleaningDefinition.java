package com.veldevel.ocp.service.dataclean;

import lombok.Builder;
import lombok.Data;

/**
 * Rows of a metadb table that may be deleted: those matching {@code condition} (an SQL WHERE
 * clause). Definitions are Spring beans; {@link TableCleaner} runs them in ascending priority.
 */
@Data
@Builder
public class TableCleaningDefinition {

    private String tableName;
    private String condition;
    private int priority;
}
