/*
 * Reads historical tenant rows from a remote data platform over HTTP rather than a local store.
 * The bean exists only when the ocp.env property equals oas, ignoring case. Each request targets
 * the configured site URL plus a path, names the operation in an Action query parameter, and is
 * sent through the inherited httpCaller.
 */
package com.veldevel.ocp.perf.platform.internal.access.diag;

import com.veldevel.ocp.perf.data.access.diag.ObHistTenantAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantEntity;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class ObHistTenantApiAccessImpl extends ApiAccess implements ObHistTenantAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs after injection, so configs is already set when it is handed to ApiAccess.init.
     */
    @PostConstruct
    public void init() {
        super.init(this.configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/plan";
    }

    @Override
    public void saveAll(List<ObHistTenantEntity> histTenantEntities) {
        return;
    }

    @Override
    public List<ObHistTenantEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshot, Long clusterId) {
        // Each snapshot id becomes its own SnapshotIds parameter, so ids [1, 2] give
        // SnapshotIds=1&SnapshotIds=2. An empty result from the caller comes back as null rather
        // than an empty list.
        URI uri = UriComponentsBuilder.fromHttpUrl(this.buildUrl())
                .queryParam("Action", "findBySnapshotIdInAndClusterIdEquals")
                .queryParam("ClusterId", clusterId)
                .queryParam("SnapshotIds", snapshot)
                .build().encode().toUri();
        return this.httpCaller.getForList(uri, ObHistTenantEntity.class).orElse(null);

    }
}
