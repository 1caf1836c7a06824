/*
 * Keeps SSO test configurations and SSO test results as JSON strings in a database-backed cache,
 * all under one fixed namespace. Each write goes through putOrReplace and then purges that
 * namespace against the current time in the same transaction. Each read looks up the row by
 * namespace and identifier and deserializes its value, giving null when no row exists.
 */
package com.veldevel.ocp.security.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.cache.constanst.CacheStatus;
import com.veldevel.ocp.core.metadb.repo.cache.CacheEntity;
import com.veldevel.ocp.core.metadb.repo.cache.CacheId;
import com.veldevel.ocp.core.metadb.repo.cache.CacheRepository;
import com.veldevel.ocp.security.model.SsoTestResult;
import com.veldevel.ocp.security.model.TestSsoIntegrationConfig;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SsoTestCache {

    private static final String NAMESPACE = "ocp-security";
    /**
     * Each write sets expiry this many days ahead, so an entry written at noon expires at noon the
     * next day.
     */
    private static final long CACHED_DAYS = 1;

    @Autowired
    private CacheRepository cacheRepository;

    @Transactional(rollbackFor = Exception.class)
    public void cacheSsoConfig(TestSsoIntegrationConfig config) {
        // Configs are keyed by name and results by test id in the same namespace, so equal strings
        // overwrite each other.
        putOrReplace(config.getName(), JsonUtils.toJsonString(config));
        // Because the purge shares the transaction, an exception here also rolls back the write.
        cleanExpiredCache();
    }

    public TestSsoIntegrationConfig getSsoConfig(String name) {
        String value = get(name);
        if (value == null) {
            return null;
        }
        return JsonUtils.fromJson(value, TestSsoIntegrationConfig.class);
    }

    @Transactional(rollbackFor = Exception.class)
    public void cacheTestSsoInfo(String testId, SsoTestResult ssoTestResult) {
        putOrReplace(testId, JsonUtils.toJsonString(ssoTestResult));
        cleanExpiredCache();
    }

    public SsoTestResult getTestSsoInfo(String testLoginId) {
        String value = get(testLoginId);
        if (value == null) {
            return null;
        }
        return JsonUtils.fromJson(value, SsoTestResult.class);
    }

    private void cleanExpiredCache() {
        cacheRepository.deleteCache(NAMESPACE, OffsetDateTime.now());
    }

    private void putOrReplace(String identifier, String value) {
        OffsetDateTime now = OffsetDateTime.now();
        CacheId cacheId = CacheId.builder().namespace(NAMESPACE).identifier(identifier).build();
        Optional<CacheEntity> existing = cacheRepository.findByIdIs(cacheId);
        // Reusing a found row makes a repeat write update it in place, resetting value, timestamp
        // and expiry.
        CacheEntity cache = existing.orElseGet(CacheEntity::new);
        cache.setStatus(CacheStatus.CACHING);
        cache.setId(CacheId.builder().namespace(NAMESPACE).identifier(identifier).build());
        cache.setValue(value);
        cache.setTimestamp(now.toEpochSecond());
        cache.setExpiredTime(now.plusDays(CACHED_DAYS));
        cache.setRefreshExpiredTime(null);
        cacheRepository.saveAndFlush(cache);
    }

    private String get(String identifier) {
        CacheId cacheId = CacheId.builder().namespace(NAMESPACE).identifier(identifier).build();
        // The expiry time is not checked here; only row presence decides the result.
        return cacheRepository.findByIdIs(cacheId).map(CacheEntity::getValue).orElse(null);
    }
}
