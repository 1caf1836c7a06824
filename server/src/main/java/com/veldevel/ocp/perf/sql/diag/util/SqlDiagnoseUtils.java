/*
 * Static helpers for the SQL diagnosers: per-execution averages and rates from stat rows, a
 * population standard deviation, a threshold-table lookup, and neighbour triples over a plan list.
 * The SQL part pulls INDEX hints out of statement text as "(table index)" strings and reads the
 * indexes that a plan's table operators use from their object names. isIndexesSame compares the
 * two, going through getIndexFromPlanExplains. parseConditionColumns parses a statement with Druid
 * in the dialect chosen by the tenant mode and returns the columns of its conditions. The methods
 * keep no state; the compiled patterns are shared constants.
 */
package com.veldevel.ocp.perf.sql.diag.util;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.alibaba.druid.DbType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.entity.PlanEntity;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.service.ob.database.model.Column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Arithmetic and SQL/plan helpers of the SQL diagnosers.
 */
@Slf4j
public final class SqlDiagnoseUtils {

    private static final Pattern HINT_PATTERN = Pattern.compile("/\\*\\+(.*?)\\*/", Pattern.DOTALL);
    /**
     * Case-insensitive INDEX followed by parentheses; group 1 stops at the first closing
     * parenthesis, so nested parentheses are cut short.
     */
    private static final Pattern INDEX_HINT_PATTERN = Pattern.compile("(?i)\\bINDEX\\s*\\(([^)]*)\\)");
    /**
     * "t1(idx_c1)" or "t1(idx_c1,Reverse)" in an explain's object name.
     */
    private static final Pattern OBJECT_INDEX_PATTERN = Pattern.compile("^([^()]+)\\(([^,()]+)(?:,[^()]*)?\\)$");

    private SqlDiagnoseUtils() {
    }

    /**
     * Average CPU time per execution in ms; 0 without executions.
     */
    public static double avgCpuTimeMs(SqlAuditStatBaseEntity entity) {
        // E.g. 5000 us of CPU over 2 executions gives 2.5 ms.
        return safeAvgTimeMs(entity.getCpuTimeUs(), entity.getExec());
    }

    /**
     * Executions per second over the row's window; 0 for an empty window.
     */
    public static double avgExecPs(SqlAuditStatBaseEntity entity) {
        // Any missing counter or bound yields 0 rather than an exception.
        if (entity.getExec() == null || entity.getStartTimeUs() == null || entity.getEndTimeUs() == null) {
            return 0D;
        }
        // A zero or negative window would divide by zero or give a negative rate, so it is
        // reported as 0.
        long windowUs = entity.getEndTimeUs() - entity.getStartTimeUs();
        if (windowUs <= 0) {
            return 0D;
        }
        // E.g. 600 executions over a 300_000_000 us window give 600 * 1e6 / 3e8 = 2.0 per second.
        return entity.getExec() * 1_000_000D / windowUs;
    }

    public static double safeAvgTimeMs(Long timeUs, Long count) {
        // A zero count is caught here, so this never divides by zero.
        if (timeUs == null || count == null || count == 0) {
            return 0D;
        }
        // Dividing by 1000D first turns microseconds into double milliseconds before averaging.
        return timeUs / 1000D / count;
    }

    /**
     * Population standard deviation; 0 for an empty list.
     */
    public static double std(List<Double> values) {
        if (values == null || values.isEmpty()) {
            return 0D;
        }
        // Each call streams the list twice, once for the mean and once for the squared deviations.
        double avg = values.stream().mapToDouble(Double::doubleValue).average().orElse(0D);
        // Divides by n, not n - 1; e.g. [1, 3] has mean 2 and variance 1, so std is 1.
        double variance = values.stream().mapToDouble(v -> (v - avg) * (v - avg)).sum() / values.size();
        return Math.sqrt(variance);
    }

    /**
     * The factor of the largest key not above value, or dflt when no key is.
     */
    public static double getMulti(double value, Map<Long, Double> multiply, double dflt) {
        // A null or empty table falls back to dflt without building a TreeMap.
        if (multiply == null || multiply.isEmpty()) {
            return dflt;
        }
        // Copies into a TreeMap on every call and floors value to a long key; e.g. keys {0: 1.0,
        // 100: 2.0} with value 150.7 look up 150, hit key 100 and return 2.0, while -1 finds no
        // key and gives dflt.
        Map.Entry<Long, Double> entry = new TreeMap<>(multiply).floorEntry((long) Math.floor(value));
        return entry == null || entry.getValue() == null ? dflt : entry.getValue();
    }

    /**
     * (previous, plan, next) for every plan of a list ordered by first load; the ends get null.
     */
    public static List<Triple<PlanEntity, PlanEntity, PlanEntity>> getDiagTriple(List<PlanEntity> plans) {
        // The plans are not sorted here, so the caller must pass them already ordered by first
        // load time.
        if (plans == null || plans.isEmpty()) {
            return Collections.emptyList();
        }
        List<Triple<PlanEntity, PlanEntity, PlanEntity>> result = new ArrayList<>(plans.size());
        for (int i = 0; i < plans.size(); i++) {
            // The first plan has no predecessor and the last has no successor; a single plan gives
            // (null, plan, null).
            PlanEntity before = i > 0 ? plans.get(i - 1) : null;
            PlanEntity after = i + 1 < plans.size() ? plans.get(i + 1) : null;
            result.add(Triple.of(before, plans.get(i), after));
        }
        return result;
    }

    /**
     * Index hints of a statement as "(table index)", e.g. {@code /*+ INDEX(t1 idx_a) *}{@code /}
     * gives "(t1 idx_a)".
     */
    public static List<String> getIndexesFromSqlHint(String sqlText) {
        if (sqlText == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        // Scans every hint block and every INDEX hint inside it, so one statement can yield
        // several pairs.
        Matcher hint = HINT_PATTERN.matcher(sqlText);
        while (hint.find()) {
            Matcher index = INDEX_HINT_PATTERN.matcher(hint.group(1));
            while (index.find()) {
                // Drops backticks and double quotes and collapses whitespace; e.g. INDEX(`t1`
                // idx_a) becomes "(t1 idx_a)", the form isIndexesSame splits on one space.
                String args = index.group(1).trim().replaceAll("[`\"]", "").replaceAll("\\s+", " ");
                result.add("(" + args + ")");
            }
        }
        return result;
    }

    /**
     * Whether the hint is a single INDEX hint and nothing else.
     */
    public static boolean isSingleIndexHint(String hint) {
        if (hint == null) {
            return false;
        }
        String body = hint.trim();
        // The body is unwrapped only when the whole trimmed string is one hint comment; otherwise
        // the raw text is checked as it is.
        Matcher m = HINT_PATTERN.matcher(body);
        if (m.matches()) {
            body = m.group(1).trim();
        }
        Matcher index = INDEX_HINT_PATTERN.matcher(body);
        if (!index.find()) {
            return false;
        }
        return body.substring(0, index.start()).isBlank() && body.substring(index.end()).isBlank();
    }

    /**
     * Whether every hinted (table index) pair is used by the plan.
     */
    public static boolean isIndexesSame(List<String> hintIndexes, List<? extends PlanPhysicalExplainEntity> explains,
            boolean tableScan) {
        // The same tableScan flag decides whether primary-key accesses appear as "primary" and so
        // can match a hint.
        List<TableIndex> planIndexes = getIndexFromPlanExplains(explains, tableScan);
        for (String hint : hintIndexes) {
            // After removing parentheses the hint must split into exactly table and index; "(t1)"
            // or "(t1 a b)" fails the whole check.
            String[] parts = hint.replaceAll("[()]", "").split(" ");
            if (parts.length != 2) {
                return false;
            }
            // Table and index names compare without regard to case; an empty hint list returns
            // true.
            boolean used = planIndexes.stream().anyMatch(index -> parts[0].equalsIgnoreCase(index.getTableName())
                    && parts[1].equalsIgnoreCase(index.getIndexName()));
            if (!used) {
                return false;
            }
        }
        return true;
    }

    /**
     * Table accesses of a plan with the index each uses. Accesses by primary key (no index in the
     * object name) are listed with index "primary" only when the SQL did table scans.
     */
    public static List<TableIndex> getIndexFromPlanExplains(List<? extends PlanPhysicalExplainEntity> explains,
            boolean tableScan) {
        if (explains == null) {
            return Collections.emptyList();
        }
        Map<String, TableIndex> result = new LinkedHashMap<>();
        for (PlanPhysicalExplainEntity explain : explains) {
            // Only operators whose upper-cased name contains TABLE count, e.g. TABLE SCAN or TABLE
            // GET.
            if (explain.operator == null || explain.objectName == null
                    || !explain.operator.toUpperCase(Locale.ROOT).contains("TABLE")) {
                continue;
            }
            String name = explain.objectName.trim();
            // "t1(idx_c1,Reverse)" gives table t1 and index idx_c1; anything after the comma is
            // ignored.
            Matcher m = OBJECT_INDEX_PATTERN.matcher(name);
            TableIndex index;
            if (m.matches()) {
                index = new TableIndex(m.group(1).trim(), m.group(2).trim());
            } else if (tableScan) {
                index = new TableIndex(name, "primary");
            } else {
                continue;
            }
            // Keyed by "table.index", so repeated accesses keep the first entry and the result
            // keeps first-seen order.
            result.putIfAbsent(index.getTableName() + "." + index.getIndexName(), index);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Columns in the statement's conditions (WHERE / ON), by table.
     */
    public static List<Column> parseConditionColumns(SqlInfo sqlInfo, TenantMode mode) {
        if (sqlInfo == null || sqlInfo.sqlText == null) {
            return Collections.emptyList();
        }
        // Only ORACLE mode parses in the oceanbase_oracle dialect; any other mode, including null,
        // parses as MySQL.
        DbType dbType = mode == TenantMode.ORACLE ? DbType.oceanbase_oracle : DbType.mysql;
        try {
            SQLStatement statement = SQLUtils.parseSingleStatement(sqlInfo.sqlText, dbType);
            SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
            statement.accept(visitor);
            // Distinct columns from the conditions the visitor collected, with the table and
            // column names stripped.
            return visitor.getConditions().stream()
                    .map(TableStat.Condition::getColumn)
                    .distinct()
                    .map(column -> Column.builder()
                            .tableName(stripName(column.getTable()))
                            .columnName(stripName(column.getName()))
                            .build())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any parse or visit failure is logged at info with the SQL id and ends in an empty
            // list, so callers never see the exception.
            log.info("Failed to parse condition columns of sql {}: {}", sqlInfo.sqlId, e.getMessage());
            return Collections.emptyList();
        }
    }

    private static String stripName(String name) {
        if (name == null) {
            return null;
        }
        // Removes backticks and double quotes and keeps the part after the last dot; e.g.
        // `db`.`t1` becomes t1.
        String n = name.replaceAll("[`\"]", "");
        int dot = n.lastIndexOf('.');
        return dot >= 0 ? n.substring(dot + 1) : n;
    }
}
