package com.veldevel.ocp.core.distributed.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The distributed services of this node. This deployment runs one node, which leads every service.
 */
@Component
public class DistributedServiceManager {

    private final Map<String, DistributedService> services = new ConcurrentHashMap<>();

    /** The service of the key on this node (created at the first call). */
    public DistributedService getLocalService(String key) {
        return services.computeIfAbsent(key, LocalService::new);
    }

    static final class LocalService implements DistributedService {

        private final String key;

        LocalService(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean isLeader() {
            return true;
        }
    }
}
