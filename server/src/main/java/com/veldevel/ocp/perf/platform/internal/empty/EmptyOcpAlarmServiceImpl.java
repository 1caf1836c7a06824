/*
 * Stands in for alarm handling without any alarm store. Creating an alarm returns null, and
 * resolve and status updates report zero affected alarms. Lookups return null, except
 * listFilterLabels, which returns an empty list. The analysis stream is a null Flux rather than an
 * empty one, so subscribing to it fails.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public class EmptyOcpAlarmServiceImpl implements OcpAlarmService {
    @Override
    public OcpAlarm create(OcpAlarm ocpAlarm) {
        // The passed alarm is neither stored nor echoed back, so the caller gets null, not its
        // input with an id.
        return null;
    }

    @Override
    public int resolveByTimeout() {
        // Zero resolved alarms on every call; resolveTimeoutAlarmIds below also gives zero even
        // for a non-empty id list.
        return 0;
    }

    @Override
    public int resolveTimeoutAlarmIds(List<Long> alarmIds) {
        return 0;
    }

    @Override
    public void resolveAlarm(Long alarmId, String description) {
        
    }

    @Override
    public int batchUpdateStatus(List<Long> alarmIds, OcpAlarmStatus status) {
        // Reports zero alarms changed for any status and any ids.
        return 0;
    }

    @Override
    public OcpAlarmMenu fetchAlarmMenus() {
        return null;
    }

    @Override
    public OcpAlarm getAlarmOrRecord(Long id) {
        return null;
    }

    @Override
    public List<OcpAlarm> listCurrentAfter(OffsetDateTime dateTime) {
        return null;
    }

    @Override
    public List<OcpAlarm> listHistoryAfter(OffsetDateTime dateTime) {
        return null;
    }

    @Override
    public List<OcpAlarm> getByAlarmIds(List<Long> alarmRecordIds) {
        return null;
    }

    @Override
    public List<Long> getAlarmHistoryIds(Long id, Long pageSize) {
        return null;
    }

    @Override
    public List<OcpAlarm> getAlarmHistoryByIds(List<Long> ids) {
        return null;
    }

    @Override
    public Page<AlarmRecord> getAlarmRecords(Long alarmId, Pageable pageable) {
        return null;
    }

    @Override
    public List<String> listFilterLabels(Long alarmId) {
        // Empty list for any alarm id, so label filtering sees no labels rather than a null.
        return Collections.emptyList();
    }

    @Override
    public AlarmRecoverDescription getAlarmRecoverDescription(Long alarmId) {
        return null;
    }

    @Override
    public Flux<ServerSentEvent<String>> analyzeAlarm(Long alarmId, AlarmAnalyzeParam param) {
        // Returning null here rather than an empty Flux leaves a caller that streams this result
        // with no publisher to subscribe to.
        return null;
    }
}
