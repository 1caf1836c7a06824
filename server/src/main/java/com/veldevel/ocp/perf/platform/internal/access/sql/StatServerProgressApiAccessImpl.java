/*
 * Reads and writes per-server SQL audit statistics progress records over HTTP at the
 * "/sqlaudit/stat" endpoint, and is active only when ocp.env equals "oas", ignoring case. The
 * server operation is picked with an Action query parameter. Key lookups pass their inputs in the
 * query string, while the multi-key lookup and save send a request body. Every request goes
 * through the httpCaller inherited from ApiAccess, which the init step prepares with the injected
 * configs.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.StatServerProgressAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
public class StatServerProgressApiAccessImpl extends ApiAccess implements StatServerProgressAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Fires after configs is injected, so the base class receives a populated settings object.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlaudit/stat";
    }

    @Override
    public List<StatServerProgressEntity> findByKey(String key) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "FindByKey")
                .queryParam("Key", key)
                .build()
                .encode()
                .toUri();
        // Null, not an empty list, is returned when the caller yields no value.
        return httpCaller.getForList(uri, StatServerProgressEntity.class).orElse(null);
    }

    @Override
    public List<StatServerProgressEntity> findByKeyAndCluster(String key, Long obClusterId, String clusterName) {
        // Narrows the key lookup to one cluster by both numeric id and name.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "FindByKeyAndCluster")
                .queryParam("Key", key)
                .queryParam("ObClusterId", obClusterId)
                .queryParam("ClusterName", clusterName)
                .build()
                .encode()
                .toUri();
        return httpCaller.getForList(uri, StatServerProgressEntity.class).orElse(null);
    }

    @Override
    public List<StatServerProgressEntity> findByKeysAndCluster(Collection<String> keys, Long obClusterId,
                                                               String clusterName) {
        // The key collection travels in the POST body rather than the URL, so only Action is
        // encoded in the query string.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "FindByKeysAndCluster")
                .build()
                .encode()
                .toUri();
        Map<String, Object> map = new HashMap<>();
        map.put("Keys", keys);
        map.put("ObClusterId", obClusterId);
        map.put("ClusterName", clusterName);
        // Falls back to an empty list when nothing comes back, unlike the GET finders, which fall
        // back to null.
        return httpCaller.postForList(uri, map, StatServerProgressEntity.class).orElse(new ArrayList<>());
    }

    @Override
    public List<StatServerProgressEntity> findServers(String key, Timestamp updateTime) {
        // Adds the update timestamp to the URL as a query parameter alongside the key.
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "FindServers")
                .queryParam("Key", key)
                .queryParam("UpdateTime", updateTime)
                .build()
                .encode()
                .toUri();
        return httpCaller.getForList(uri, StatServerProgressEntity.class).orElse(null);
    }

    @Override
    public int save(StatServerProgressEntity entity) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "Save")
                .build()
                .encode()
                .toUri();
        // Wraps the entity in an HttpEntity so it is sent as the request body.
        HttpEntity<StatServerProgressEntity> httpEntity = new HttpEntity<>(entity);
        // The server's integer result is returned as is; -1 signals that the caller produced no
        // value.
        return httpCaller.postForObject(uri, httpEntity, int.class).orElse(-1);
    }

}
