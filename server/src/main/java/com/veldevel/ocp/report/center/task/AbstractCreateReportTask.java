/*
 * Base subtask that builds one report and stores it. run reads the report id, type, requested
 * fields and target ids from the task context. It narrows the fields to the keys registered for
 * that report type and falls back to every target id from the subclass when none were given. It
 * then hands both lists to the subclass's generateReport, stores the result as JSON in a detail
 * row and marks the summary successful. rollback deletes both rows for the same id, and subclasses
 * share the paging and formatting helpers.
 */
package com.veldevel.ocp.report.center.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterDetailEntity;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterDetailRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterFieldRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterSummaryRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportStatus;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.report.center.config.ReportProperties;
import com.veldevel.ocp.report.center.model.ReportContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Abstract class to create report task.
 */
public abstract class AbstractCreateReportTask implements Subtask {
    protected ReportProperties getReportProperties() {
        return BeanUtils.getBean(ReportProperties.class);
    }

    @Override
    public String getName() {
        return "create report";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        ReportCenterSummaryRepository reportSummaryRepository = BeanUtils.getBean(ReportCenterSummaryRepository.class);
        ReportCenterDetailRepository reportDetailRepository = BeanUtils.getBean(ReportCenterDetailRepository.class);
        Long reportId = ContextUtils.getContextLongValue(c, ContextKey.REPORT_CENTER_REPORT_ID);
        String reportType = ContextUtils.getContextValue(c, ContextKey.REPORT_CENTER_REPORT_TYPE);
        List<String> fields = ContextUtils.getContextList(c, ContextKey.REPORT_CENTER_REPORT_FIELDS);
        // Validate fields by report type
        ReportCenterFieldRepository reportCenterFieldRepository =
                BeanUtils.getBean(ReportCenterFieldRepository.class);
        // The registered keys for the type set both which fields are allowed and their order;
        // requested fields only filter this list, so unknown names are dropped.
        List<String> searchFields = reportCenterFieldRepository.findAllKeysByReportType(ReportType.fromName(reportType));
        // A null or empty request keeps every registered key for the type.
        if (CollectionUtils.isNotEmpty(fields)) {
            searchFields = searchFields.stream().filter(fields::contains).collect(Collectors.toList());
        }
        // IDs of targets used to generate report
        List<Long> idList = ContextUtils.getContextLongList(c, ContextKey.REPORT_CENTER_TARGET_IDS);
        // With no explicit targets, the report covers every id the subclass returns.
        if (CollectionUtils.isEmpty(idList)) {
            idList = findAllIds();
        }

        ReportContent reportContent = generateReport(reportId, searchFields, idList);
        ReportCenterDetailEntity reportCenterDetailEntity = ReportCenterDetailEntity.builder()
                .reportId(reportId)
                .content(JsonUtils.toJsonString(reportContent))
                .build();
        // The detail row is saved before the summary status changes, so a failure while saving
        // leaves the summary status as it was.
        reportDetailRepository.save(reportCenterDetailEntity);
        reportSummaryRepository.updateStatusById(reportId, ReportStatus.SUCCESSFUL);
        return c;
    }

    /**
     * Find IDs of targets used to generate report
     */
    protected abstract List<Long> findAllIds();


    /**
     * Generate detail of report
     */
    protected abstract ReportContent generateReport(Long reportId,
            List<String> fields,
            List<Long> idList);

    @Override
    public Context rollback(Context c) {
        Long reportId = ContextUtils.getContextLongValue(c, ContextKey.REPORT_CENTER_REPORT_ID);
        ReportCenterSummaryRepository reportSummaryRepository = BeanUtils.getBean(ReportCenterSummaryRepository.class);
        ReportCenterDetailRepository reportDetailRepository = BeanUtils.getBean(ReportCenterDetailRepository.class);
        // Removes the summary and its detail rows, including any detail row run had already saved
        // before a later step failed.
        reportSummaryRepository.deleteById(reportId);
        reportDetailRepository.deleteByReportId(reportId);
        return c;
    }

    @Override
    public void cancel() {

    }


    /**
     * Query data page by page.
     * @param func Function to query data page by page
     * @param idGetter Function to generate map key
     * @param <T> Class of query result content
     * @return Map contains all query results
     */
    protected <T> Map<Long, T> pageQuery(Function<Pageable, Page<T>> func, Function<T, Long> idGetter) {
        int pageNo = 0;
        int pageSize = getReportProperties().getPageSize();
        Map<Long, T> resMap = new HashMap<>();
        // Pages are requested from index 0 upward at the configured size until one comes back
        // empty, so func must eventually return an empty page; 250 rows at size 100 take four
        // calls returning 100, 100, 50 and none.
        Page<T> page = func.apply(PageRequest.of(pageNo++, pageSize));
        while (!page.isEmpty()) {
            // Collectors.toMap throws IllegalStateException if two items on one page share an id;
            // across pages, a later item with the same id replaces the earlier one.
            Map<Long, T> pageInfoMap = page.getContent().stream().collect(Collectors.toMap(idGetter, t -> t));
            resMap.putAll(pageInfoMap);
            page = func.apply(PageRequest.of(pageNo++, pageSize));
        }
        return resMap;
    }

    /**
     * A null value becomes an empty string, so every requested key is present in the row map.
     */
    void putOrFillEmpty(Map<String, Object> report, String key, Object field) {
        if (field == null) {
            field = "";
        }
        report.put(key, field);
    }


    double bytesToGiB(Long bytes) {
        if (bytes == null) {
            return 0;
        }
        // The divisor is 1024^3 = 1073741824, which fits in an int; 2147483648 bytes gives 2.0,
        // and null gives 0.
        return (double) bytes / (1024 * 1024 * 1024); // to GiB
    }
}
