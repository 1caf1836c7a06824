/*
 * Mutable holder for one SQL statement's text, user, tables, database and outline flag, with
 * Lombok-made accessors, equality, builder and constructors.
 */
package com.veldevel.ocp.perf.sql.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlText {

    private String fulltext;

    private String userName;

    private List<String> tables;

    /**
     * The true default applies only through the no-args constructor; the builder leaves this null
     * unless set.
     */
    private Boolean supportOutline = true;

    private String statement;

    private String dbName;
}
