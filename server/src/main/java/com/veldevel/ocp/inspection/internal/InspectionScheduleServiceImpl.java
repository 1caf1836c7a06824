/*
 * systematicInspect runs in order: load the tag's items, insert a RUNNING report, fetch all facts
 * in one agent call, then judge and store each item and close the report. Because the report row
 * exists before the agent call, a fact failure still leaves a FAILED report with its error rather
 * than no report. The pass or fail decision for each item is made in holds, and insertReport just
 * creates the row and hands back its generated id.
 */
package com.veldevel.ocp.inspection.internal;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.inspection.InspectionScheduleService;
import com.veldevel.ocp.inspection.enums.InspectionObjectType;
import com.veldevel.ocp.inspection.enums.InspectionRiskLevel;
import com.veldevel.ocp.inspection.enums.InspectionTaskState;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * Inspects a host with the items of a tag: its facts are read through its agent in one call and each item
 * compares the fact it names with its expected value. A failed item gets the item's level. The report and one
 * report item per inspection item are stored in the metadb before this returns.
 */
@Slf4j
@Service
public class InspectionScheduleServiceImpl implements InspectionScheduleService {

    /** "unlimited" limits are above any number. */
    private static final String UNLIMITED = "unlimited";

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * One inspection item row: the fact it reads, its comparison code (GE, otherwise exact match),
     * the expected text and the level recorded when the check fails.
     */
    private record Item(Long id, String factKey, String comparison, String expectedValue, InspectionRiskLevel level) {
    }

    @Override
    public Long systematicInspect(InspectionObjectType objectType, Long objectId, Long tagId) {
        // Only HOST is accepted, since the facts come from the agent of the host whose id is
        // objectId.
        ExceptionUtils.illegalArgs(objectType == InspectionObjectType.HOST, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                objectType);
        // Items come in id order, and each level is parsed with valueOf, so a null or unknown
        // stored level throws before any report row is written.
        List<Item> items = jdbcTemplate.query("SELECT i.id, i.fact_key, i.comparison, i.expected_value, i.level "
                        + "FROM inspection_item i JOIN inspection_item_tag t ON t.item_id = i.id "
                        + "WHERE t.tag_id = ? AND i.object_type = ? ORDER BY i.id",
                (rs, n) -> new Item(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        InspectionRiskLevel.valueOf(rs.getString(5))), tagId, objectType.name());
        // The item total is fixed here from the list; an empty tag yields a report of zero items
        // that ends SUCCESSFUL with all counts zero unless the fact call fails.
        long reportId = insertReport(objectType, objectId, tagId, items.size());

        Map<String, String> facts;
        try {
            // Duplicate keys are dropped so each fact is asked for once, even when several items
            // check the same key.
            facts = remoteExecutorFactory.createAgentExecutor(objectId)
                    .getSystemFacts(items.stream().map(Item::factKey).distinct().collect(Collectors.toList()));
        } catch (Exception e) {
            // Any exception, including one from creating the executor, marks the report FAILED;
            // String.valueOf stores a null message as the text "null".
            log.warn("inspection {} of {} {} failed to read facts: {}", reportId, objectType, objectId,
                    e.getMessage());
            jdbcTemplate.update("UPDATE inspection_report SET task_state = ?, error_message = ?, "
                    + "finish_time = CURRENT_TIMESTAMP(6) WHERE id = ?", InspectionTaskState.FAILED.name(),
                    String.valueOf(e.getMessage()), reportId);
            // Returning the id instead of throwing lets callers read the FAILED report like any
            // other.
            return reportId;
        }

        int high = 0;
        int medium = 0;
        int low = 0;
        for (Item item : items) {
            // A null facts map or a missing key gives a null actual value, which holds treats as a
            // failed check.
            String actual = facts == null ? null : facts.get(item.factKey());
            // level stays null for a passing item, and that null is what the report item row
            // stores.
            InspectionRiskLevel level = holds(item, actual) ? null : item.level();
            if (level == InspectionRiskLevel.HIGH) {
                high++;
            } else if (level == InspectionRiskLevel.MEDIUM) {
                medium++;
            } else if (level == InspectionRiskLevel.LOW) {
                low++;
            }
            // For a GE item with expected 1024 and fact 512 the stored value becomes "expected >=
            // 1024, current (512)"; for EQ it is plain, e.g. "expected 0, current (60)".
            String expected = ("GE".equals(item.comparison()) ? ">= " : "") + item.expectedValue();
            jdbcTemplate.update("INSERT INTO inspection_report_item (report_id, item_id, level, value, raw_value) "
                    + "VALUES (?, ?, ?, ?, ?)", reportId, item.id(), level == null ? null : level.name(),
                    String.format("expected %s, current (%s)", expected, actual), actual);
        }
        // Counts are written once, after every item row, so the report turns SUCCESSFUL only after
        // all its items are stored.
        jdbcTemplate.update("UPDATE inspection_report SET task_state = ?, high_risk_count = ?, medium_risk_count = ?, "
                + "low_risk_count = ?, finish_time = CURRENT_TIMESTAMP(6) WHERE id = ?",
                InspectionTaskState.SUCCESSFUL.name(), high, medium, low, reportId);
        log.info("inspection {} of {} {} with tag {}: {} items, risks high {} medium {} low {}", reportId, objectType,
                objectId, tagId, items.size(), high, medium, low);
        return reportId;
    }

    private long insertReport(InspectionObjectType objectType, Long objectId, Long tagId, int itemCount) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // RETURN_GENERATED_KEYS with the KeyHolder retrieves the id the database assigns, and
        // getKey expects exactly one generated key.
        jdbcTemplate.update(con -> {
            PreparedStatement ps = con.prepareStatement("INSERT INTO inspection_report (object_type, object_id, "
                    + "tag_id, task_state, item_total_count) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, objectType.name());
            // setLong unboxes, so a null objectId or tagId throws NullPointerException here.
            ps.setLong(2, objectId);
            ps.setLong(3, tagId);
            ps.setString(4, InspectionTaskState.RUNNING.name());
            ps.setInt(5, itemCount);
            return ps;
        }, keyHolder);
        return keyHolder.getKey().longValue();
    }

    /**
     * EQ: the fact equals the expected text. GE: both are numbers (or "unlimited") and the fact is not below
     * the expected value. A missing fact never holds.
     */
    static boolean holds(Item item, String actual) {
        if (actual == null) {
            return false;
        }
        // An unlimited fact passes first, even against an unlimited expectation.
        if ("GE".equals(item.comparison())) {
            if (UNLIMITED.equals(actual)) {
                return true;
            }
            // A finite fact against an unlimited expectation fails: fact 65535 with expected
            // unlimited gives false.
            if (UNLIMITED.equals(item.expectedValue())) {
                return false;
            }
            try {
                // BigDecimal compares by value ignoring scale and the trim drops blanks, so "1.0"
                // against "1" holds and fact "4096 " against "1024" gives true.
                return new BigDecimal(actual.trim()).compareTo(new BigDecimal(item.expectedValue().trim())) >= 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Every comparison code other than GE lands here: an exact, case-sensitive match with no
        // trimming, so "0 " differs from "0".
        return actual.equals(item.expectedValue());
    }
}
