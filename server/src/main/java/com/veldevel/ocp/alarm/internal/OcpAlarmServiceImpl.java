/*
 * Writes alarms into the metadata database through the JdbcTemplate qualified as metaJdbcTemplate.
 * create fills defaults for status, activation time and labels, inserts one row with the labels as
 * JSON, then copies the generated key and the defaults back into the caller's object. The bean is
 * registered only when the property ocp.env is private or absent.
 */
package com.veldevel.ocp.alarm.internal;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * Alarms of the platform kept in the metadb table {@code ocp_alarm}. Only raising an alarm is used by the
 * jobs; the rest follows the platform's convention for uncalled methods.
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "ocp.env", havingValue = "private", matchIfMissing = true)
public class OcpAlarmServiceImpl implements OcpAlarmService {

    /**
     * Four placeholders, bound in order by create: alarm type, labels JSON, status name,
     * activation timestamp. Columns of ocp_alarm not listed here get whatever the table gives them
     * on insert.
     */
    private static final String INSERT_SQL =
            "INSERT INTO ocp_alarm (alarm_type, labels, status, active_at) VALUES (?, ?, ?, ?)";

    /**
     * Injected by qualifier, so it is the metadb template and not some other JdbcTemplate bean in
     * the context.
     */
    private final JdbcTemplate metaJdbcTemplate;

    @Autowired
    public OcpAlarmServiceImpl(@Qualifier("metaJdbcTemplate") JdbcTemplate metaJdbcTemplate) {
        this.metaJdbcTemplate = metaJdbcTemplate;
    }

    /**
     * Mutates and returns the same OcpAlarm instance rather than a copy, so a caller holding the
     * object sees id, status and activeAt set afterwards. resolvedAt and updateTime are neither
     * written to the row nor changed on the object.
     */
    @Override
    public OcpAlarm create(OcpAlarm ocpAlarm) {
        // A null status defaults to ACTIVE; that default is both stored and written back to the
        // object.
        OcpAlarmStatus status = ocpAlarm.getStatus() == null ? OcpAlarmStatus.ACTIVE : ocpAlarm.getStatus();
        // A null activation time becomes the current time at the system default offset, read once
        // so the stored value and the returned value are the same moment.
        OffsetDateTime activeAt = ocpAlarm.getActiveAt() == null ? OffsetDateTime.now() : ocpAlarm.getActiveAt();
        // Null labels become an empty OcpLabels, so the JSON of an empty map is stored instead of
        // converting null; the empty map is not set back on the returned object, whose labels stay
        // null.
        OcpLabels labels = ocpAlarm.getLabels() == null ? new OcpLabels() : ocpAlarm.getLabels();
        // Receives the key the driver reports for the new row; the request for it is the
        // RETURN_GENERATED_KEYS flag below, and without that flag the holder stays empty and the
        // id ends up null.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        metaJdbcTemplate.update(con -> {
            PreparedStatement ps = con.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);
            // alarmType is bound as given, with no check here.
            ps.setString(1, ocpAlarm.getAlarmType());
            ps.setString(2, JsonUtils.toJsonString(labels));
            // The enum constant's name, for example ACTIVE, is what the row holds, so renaming a
            // constant changes what later rows contain.
            ps.setString(3, status.name());
            // The UTC step does not move the instant: 10:00+08:00 and 02:00Z give the same Instant
            // and so the same Timestamp, whatever offset the caller used.
            ps.setTimestamp(4, Timestamp.from(activeAt.withOffsetSameInstant(ZoneOffset.UTC).toInstant()));
            return ps;
        }, keyHolder);
        // getKey returns null when no key came back, and the id is then set to null instead of
        // failing; a returned key of 42 becomes 42L.
        ocpAlarm.setId(keyHolder.getKey() == null ? null : keyHolder.getKey().longValue());
        // Writes the chosen defaults back so the returned alarm matches the stored status and
        // time.
        ocpAlarm.setStatus(status);
        ocpAlarm.setActiveAt(activeAt);
        // Logged after the id is set, so the line shows the generated id, or null.
        log.info("Alarm created, id={}, type={}", ocpAlarm.getId(), ocpAlarm.getAlarmType());
        return ocpAlarm;
    }

    @Override
    public int resolveByTimeout() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public int resolveTimeoutAlarmIds(List<Long> alarmIds) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmIds);
    }

    @Override
    public void resolveAlarm(Long alarmId, String description) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmId);
    }

    @Override
    public int batchUpdateStatus(List<Long> alarmIds, OcpAlarmStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmIds);
    }

    @Override
    public OcpAlarmMenu fetchAlarmMenus() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public OcpAlarm getAlarmOrRecord(Long id) {
        throw ExceptionUtils.newException(NotImplementedException.class, id);
    }

    @Override
    public List<OcpAlarm> listCurrentAfter(OffsetDateTime dateTime) {
        throw ExceptionUtils.newException(NotImplementedException.class, dateTime);
    }

    @Override
    public List<OcpAlarm> listHistoryAfter(OffsetDateTime dateTime) {
        throw ExceptionUtils.newException(NotImplementedException.class, dateTime);
    }

    @Override
    public List<OcpAlarm> getByAlarmIds(List<Long> alarmRecordIds) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmRecordIds);
    }

    @Override
    public List<Long> getAlarmHistoryIds(Long id, Long pageSize) {
        throw ExceptionUtils.newException(NotImplementedException.class, id);
    }

    @Override
    public List<OcpAlarm> getAlarmHistoryByIds(List<Long> ids) {
        throw ExceptionUtils.newException(NotImplementedException.class, ids);
    }

    @Override
    public Page<AlarmRecord> getAlarmRecords(Long alarmId, Pageable pageable) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmId);
    }

    @Override
    public List<String> listFilterLabels(Long alarmId) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmId);
    }

    @Override
    public AlarmRecoverDescription getAlarmRecoverDescription(Long alarmId) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmId);
    }

    @Override
    public Flux<ServerSentEvent<String>> analyzeAlarm(Long alarmId, AlarmAnalyzeParam param) {
        throw ExceptionUtils.newException(NotImplementedException.class, alarmId);
    }
}
