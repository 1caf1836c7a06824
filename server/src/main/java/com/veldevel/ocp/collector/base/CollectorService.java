/*
 * Declares the collector operations: enabling sources and reading source configs, listing
 * scenarios, creating and cancelling collections, querying records and report details, and listing
 * or downloading report files. Several methods share names with CollectorInternalService methods,
 * such as getSources, getCollectContent, setContentEnabled and checkDataDiff.
 */
package com.veldevel.ocp.collector.base;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;

public interface CollectorService {

    void setSourceEnabled(Long sourceId, Boolean enabled);

    Page<CollectorSourceConfig> getSources(int page, int size);

    CollectorSourceConfig getSourceByTriggerEventName(String triggerEventName);

    Map<String, String> replaceParamsKey(Map<String, String> params, String oldParamName);

    List<CollectorScenario> getScenarios();

    CollectorScenario getScenarioByName(String name);

    CollectorCollectRecord createCollection(Collection collection);

    void cancelCollection(Long collectionId);

    CollectorCollectRecord getCollectRecordById(Long collectRecordId);

    Page<CollectorCollectRecord> getCollectRecords(List<String> targetTypes, List<String> targetNames,
        List<String> triggerTypes, String sort, int page, int size);

    CollectorReportDetail getReportDetail(Long collectRecordId);

    CollectorReportDetail getReportDetailWithinRetention(Long collectRecordId);

    List<CollectorDownloadableFile> getDownloadableFiles(Long collectRecordId);

    /**
     * Takes a list of CollectorDownloadableFile entries, such as getDownloadableFiles returns,
     * plus a ZIP flag and ZIP path; it may throw IOException.
     */
    Resource downloadReport(List<CollectorDownloadableFile> downloadableFiles, boolean isZIP, String zipFilePath)
        throws IOException;

    /**
     * Takes the same fileName, filePath and hostId values that a CollectorDownloadableFile holds,
     * and may throw IOException.
     */
    Resource downloadFile(String fileName, String filePath, Long hostId) throws IOException;

    Page<CollectScenarioItemDTO> getCollectContent(int page, int size);

    int setContentEnabled(Long id, int enabled);

    Map<String, Object> checkDataDiff();
}
