package com.veldevel.ocp.bootstrap.core.config;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The schema and data definitions of one data source, applied in list order.
 */
@Getter
public class DataConfig {

    private final String dataSourceName;

    private final List<Definition> definitions = new ArrayList<>();

    public DataConfig(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public Definition getDefinition(String type, String name) {
        return definitions.stream().filter(d -> d.getType().equals(type) && d.getName().equals(name))
            .findFirst().orElse(null);
    }

    /**
     * One SQL script (CREATE TABLE IF NOT EXISTS and INSERT IGNORE statements), identified by type and name;
     * the checksum tells whether its content changed since it was applied.
     */
    @Getter
    @AllArgsConstructor
    public static class Definition {

        public static final String TYPE_SQL_SCRIPT = "sql-script";

        private final String type;

        private final String name;

        private final String content;

        private final String checksum;
    }
}
