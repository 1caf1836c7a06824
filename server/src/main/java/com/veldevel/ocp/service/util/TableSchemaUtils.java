package com.veldevel.ocp.service.util;

import java.util.ArrayList;

import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;

public final class TableSchemaUtils {

    private TableSchemaUtils() {}

    /** The table index described by an index read from the cluster. */
    public static TableIndex toTableIndex(ObIndex index) {
        return new TableIndex(index.getTableName(), index.getIndexName(),
                index.getColumnNames() == null ? new ArrayList<>() : new ArrayList<>(index.getColumnNames()));
    }
}
