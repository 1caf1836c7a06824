/*
 * Keeps one row per running server alive in the multi-azone server table and purges stale rows.
 * When multi-azone mode is enabled, init validates the heartbeat and expiry intervals and
 * schedules a Worker on the single-threaded multiAzoneScheduler at the heartbeat rate. Each run
 * upserts this server's row keyed by local IP and port with a fresh expiry time. Every fifth run
 * also deletes all rows whose expiry has passed, including rows left by other servers.
 */
package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.maz.OcpAzoneServerRepository;
import com.veldevel.ocp.core.metadb.repo.maz.model.OcpAzoneServerEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OcpAzoneDaemonService {

    @Autowired
    private OcpAzoneProperties properties;

    @Autowired
    private OcpMultiAzoneServiceImpl multiAzoneService;

    @Autowired
    private OcpAzoneServerRepository serverRepo;

    @Autowired
    @Qualifier("multiAzoneScheduler")
    private ThreadPoolTaskScheduler multiAzoneScheduler;

    @Value("${server.port:8080}")
    private int serverPort;

    /**
     * Interval values are read once here, so a later property refresh does not change a schedule
     * that has already started.
     */
    @PostConstruct
    public void init() {
        if (multiAzoneService.isNotEnabled()) {
            log.info("Multi azone daemon not enabled");
            return;
        }

        Duration heartbeat = properties.getHeartbeatInterval();
        Duration expired = properties.getExpiredInterval();
        ExceptionUtils.require(
                Objects.nonNull(heartbeat) && Objects.nonNull(expired),
                ErrorCodes.MAZ_HEARTBEAT_EXPIRED_TIME_INVALID);

        // Expiry must lie between two and four heartbeats, so a server survives at least one
        // missed beat; the defaults 15s and 30s pass since 30 ≤ 30 ≤ 60, while 15s with 70s fails.
        ExceptionUtils.require(
                heartbeat.multipliedBy(2).compareTo(expired) <= 0
                    && heartbeat.multipliedBy(4).compareTo(expired) >= 0,
                ErrorCodes.MAZ_HEARTBEAT_EXPIRED_TIME_INVALID);

        // The first run comes one heartbeat after startup; toSeconds drops any sub-second part of
        // that delay, but the period keeps the full Duration.
        multiAzoneScheduler.scheduleAtFixedRate(
                new Worker(expired),
                Instant.now().plusSeconds(heartbeat.toSeconds()),
                heartbeat);
    }

    private final class Worker implements Runnable {

        private Duration expired;
        private long counter;

        Worker(Duration expired) {
            this.expired = expired;
        }

        @Override
        public void run() {
            try {
                heartbeat();
                // The counter starts at zero, so the first run cleans and then runs 5, 10 and so
                // on do; with 15s heartbeats that is every 75s.
                if (counter % 5 == 0) {
                    clean();
                }
            } catch (Throwable e) {
                log.error("Daemon error", e);
            } finally {
                // Incremented even when a run throws, so the cleaning cadence holds across
                // failures.
                counter++;
            }
        }

        private void heartbeat() {
            Optional<OcpAzoneServerEntity> found =
                    serverRepo.findByHostAndPort(HostUtils.getLocalIp(), serverPort);
            OcpAzoneServerEntity entity;
            if (found.isPresent()) {
                entity = found.get();
            } else {
                entity = new OcpAzoneServerEntity();
                entity.host = HostUtils.getLocalIp();
                entity.port = serverPort;
                entity.azoneName = multiAzoneService.getCurrentAzoneName();
            }
            entity.heartbeatTime = OffsetDateTime.now();
            entity.expiredTime = entity.heartbeatTime.plus(expired);
            serverRepo.save(entity);
            log.info("Heartbeat: {}", entity);
        }

        private void clean() {
            OffsetDateTime now = OffsetDateTime.now();
            List<OcpAzoneServerEntity> expired = serverRepo.findByExpiredTimeLessThan(now);
            if (expired.size() > 0) {
                for (OcpAzoneServerEntity server : expired) {
                    log.info("Clean expired: {}", server);
                    serverRepo.delete(server);
                }
            }
        }
    }

}
