/*
 * Declares the alarm operations of the platform: raising an alarm, resolving alarms by timeout, by
 * id list or one at a time with a description, bulk status changes, menus of types and labels,
 * lookups of current and past alarms after a time, paged alarm records, filter labels, recovery
 * text, and an analysis answered as a stream of server-sent events.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public interface OcpAlarmService {

    /**
     * In OcpAlarmServiceImpl the same object comes back with its generated id, status and
     * activation time set.
     */
    OcpAlarm create(OcpAlarm ocpAlarm);

    int resolveByTimeout();

    int resolveTimeoutAlarmIds(List<Long> alarmIds);

    void resolveAlarm(Long alarmId, String description);

    int batchUpdateStatus(List<Long> alarmIds, OcpAlarmStatus status);

    OcpAlarmMenu fetchAlarmMenus();

    OcpAlarm getAlarmOrRecord(Long id);

    List<OcpAlarm> listCurrentAfter(OffsetDateTime dateTime);

    List<OcpAlarm> listHistoryAfter(OffsetDateTime dateTime);

    List<OcpAlarm> getByAlarmIds(List<Long> alarmRecordIds);

    List<Long> getAlarmHistoryIds(Long id, Long pageSize);

    List<OcpAlarm> getAlarmHistoryByIds(List<Long> ids);

    Page<AlarmRecord> getAlarmRecords(Long alarmId, Pageable pageable);

    List<String> listFilterLabels(Long alarmId);

    AlarmRecoverDescription getAlarmRecoverDescription(Long alarmId);

    Flux<ServerSentEvent<String>> analyzeAlarm(Long alarmId, AlarmAnalyzeParam param);
}
