/*
 * Declares internal operations on collection records: creating a record from a Collection,
 * updating its status and task time, saving per-item results, and paging or looking up records,
 * scenarios, source configs and item records. The status update has two overloads, one taking the
 * Collection and one taking only its id.
 */
package com.veldevel.ocp.collector.base;

import com.veldevel.ocp.selfcure.common.OperationResult;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

public interface CollectorInternalService {

    CollectorCollectRecord createCollectionInstance(Collection collection);

    void updateCollectionStatus(Collection collection, CollectorStatus status);

    void updateCollectionStatus(Long collectionId, CollectorStatus status);

    void updateCollectionTaskAt(Collection collection);

    <T> void saveCollectItemResult(Long collectRecordId, OperationResult<T> result);

    /**
     * Filters by target types, target names and trigger types, with a sort string plus page number
     * and size.
     */
    Page<CollectorCollectRecord> getCollectRecords(List<String> targetTypes, List<String> targetNames,
        List<String> triggerTypes, String sort, int page, int size);

    CollectorCollectRecord getCollectRecord(Long collectRecordId);

    CollectorCollectRecord getCollectRecordWithinRetention(Long collectRecordId);

    List<CollectorScenario> getCollectScenarios();

    CollectorScenario getCollectScenarioByName(String name);

    Page<CollectorSourceConfig> getSources(int page, int size);

    CollectorSourceConfig getSourceByTriggerEventName(String triggerEventName);

    void setSourcesStatus(Long sourceId, Boolean enabled);

    /**
     * The three overloads return item records for one collect record: those under a parent item
     * name, all of them, or those whose names are in the list.
     */
    List<CollectorCollectItemRecord> getCollectItemRecords(Long collectRecordId, String parentItemName);

    List<CollectorCollectItemRecord> getCollectItemRecords(Long collectRecordId);

    List<CollectorCollectItemRecord> getCollectItemRecords(Long collectRecordId, List<String> itemNames);

    CollectorCategory getReportDetailWithCategories(Long collectRecordId, Long itemId);

    ExtraTargetInfo getExtraTargetInfo(String targetType, Long targetId);

    /**
     * The enabled flag is an int here, unlike the Boolean in setSourcesStatus.
     */
    int setContentEnabled(Long id, int enabled);

    Page<CollectScenarioItemDTO> getCollectContent(int page, int size);

    /**
     * Results come back as an untyped map keyed by String.
     */
    Map<String, Object> checkDataDiff();
}
