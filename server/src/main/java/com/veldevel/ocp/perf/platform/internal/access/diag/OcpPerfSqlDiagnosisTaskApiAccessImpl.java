/*
 * Stores and coordinates SQL diagnosis tasks through the data platform's /sqlDiagnosis endpoint
 * instead of a database, and is created only when ocp.env is oas. Each call builds a URI from the
 * configured site URL, selects the server operation with an Action parameter and sends it through
 * the inherited httpCaller, so init has to run before any request. compareAndSetStatus sends both
 * the task's current status and the target status, leaving the comparison to the remote side. The
 * read methods turn an empty reply into null.
 */
package com.veldevel.ocp.perf.platform.internal.access.diag;

import com.veldevel.ocp.perf.data.access.diag.OcpPerfSqlDiagnosisTaskAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import jakarta.annotation.PostConstruct;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class OcpPerfSqlDiagnosisTaskApiAccessImpl extends ApiAccess implements OcpPerfSqlDiagnosisTaskAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Passes the injected configs to ApiAccess once the container has built the bean and filled
     * its fields.
     */
    @PostConstruct
    public void init() {
        super.init(this.configs);
    }

    @Override
    public void save(OcpPerfSqlDiagnosisTaskEntity sqlDiagnosisTaskEntity) {
        // The whole entity goes in the POST body and only the Action parameter selects the
        // operation. No reply value is read.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "SaveDiagnosisTask")
                .build().encode().toUri();
        HttpEntity<OcpPerfSqlDiagnosisTaskEntity> httpEntity = new HttpEntity<>(sqlDiagnosisTaskEntity);
        this.httpCaller.postForObject(uri, httpEntity);
        return;

    }

    @Override
    public void removeAll() {
        return;
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlDiagnosis";
    }

    @Override
    public int compareAndSetStatus(OcpPerfSqlDiagnosisTaskEntity task, ObPerfTaskStatus newStatus) {
        // The task's identifying fields and its current Status are sent alongside NewStatus, so
        // the remote update can be conditioned on the status still matching. An empty reply yields
        // -1.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "UpdateDiagnosisTaskStatus")
                .queryParam("TaskName", task.getTaskName())
                .queryParam("BeginIntervalTimeUs", task.getBeginIntervalTime())
                .queryParam("EndIntervalTimeUs", task.getEndIntervalTime())
                .queryParam("Executor", task.getExecutor())
                .queryParam("Status", task.getStatus())
                .queryParam("NewStatus", newStatus)
                .build().encode().toUri();
        return this.httpCaller.postForObject(uri, null, int.class).orElse(-1);
    }

    @Override
    public Long getLastExecuteTime(String taskName) {
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "QueryLastExecuteTime")
                .queryParam("TaskName", taskName)
                .build().encode().toUri();
        return this.httpCaller.getForObject(uri, Long.class).orElse(null);
    }

    @Override
    public OcpPerfSqlDiagnosisTaskEntity getLastExecutionForUpdate(String taskName) {
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "QueryLastExecutionForUpdate")
                .queryParam("TaskName", taskName)
                .build().encode().toUri();
        return this.httpCaller.getForObject(uri, OcpPerfSqlDiagnosisTaskEntity.class).orElse(null);
    }
}
