/*
 * Pulls per-server, per-tenant RPC metric samples for one snapshot window from the metric service
 * and stores them as rows in four history tables: total RPC packets, clog RPC, location cache
 * renewal and GTS RPC. generateSnapshot runs the four builders in a fixed order, and each builder
 * saves its rows through its own access object. Every builder follows the same path: it queries
 * with buildTenantAndIpQueryParams(context, metric list, 60L) and groups the series with
 * groupByIpAndTenantLabels. It then builds one entity per label key, with the ip from label 0 and
 * the tenant id from label 1, and sums each series into a long field. The static helpers
 * getObTenantId and subtraction work only on their arguments and the context, and share no state
 * with the builders.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import static com.veldevel.ocp.perf.awr.internal.util.MetricUtils.buildTenantAndIpQueryParams;
import static com.veldevel.ocp.perf.sql.MetricUtils.groupByIpAndTenantLabels;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.perf.awr.access.ObHistClogAccess;
import com.veldevel.ocp.perf.awr.access.ObHistGtsAccess;
import com.veldevel.ocp.perf.awr.access.ObHistLocationCacheAccess;
import com.veldevel.ocp.perf.awr.access.ObHistRpcAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistClogEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistGtsEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistLocationCacheEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistPacketEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistRpcEntity;
import com.veldevel.ocp.perf.sql.MetricUtils.Labels;
import com.veldevel.ocp.perf.sql.MetricUtils.MetricValuesWithLabels;
import com.veldevel.ocp.perf.sql.MetricUtils.TimestampValue;
import com.veldevel.ocp.perf.data.access.diag.ObHistSnapshotAccess;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.DeferredSnapshotItemOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under the same string that name() returns, and used through the
 * DeferredSnapshotItemOperator contract with a GenerateSnapshotContext supplied by the caller.
 */
@Slf4j
@Component("RpcSnapshotOperator")
public class RpcOperator implements DeferredSnapshotItemOperator {
    @Autowired
    private ObHistSnapshotAccess snapshotMapper;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    /**
     * Receives the rows built by generateTotalRpcSnapshot; the next three access fields each
     * receive the rows of one other builder.
     */
    @Autowired
    private ObHistRpcAccess totalRpcRepository;
    @Autowired
    private ObHistClogAccess clogRepository;
    @Autowired
    private ObHistLocationCacheAccess locationCacheRepository;
    @Autowired
    private ObHistGtsAccess gtsRepository;
    /**
     * The only data source for all four builders; every sample summed into an entity comes from
     * queryMetricsWithLabel on this service.
     */
    @Autowired
    private MetricService metricService;

    /**
     * Each name is used twice: it is sent in the metric query, and it is matched in a switch to
     * pick the entity setter. A returned name that matches no case only logs a warning, so the two
     * uses must stay identical.
     */
    private static final String RPC_PACKET_IN = "delta_rpc_packet_in";
    private static final String RPC_PACKET_OUT = "delta_rpc_packet_out";
    private static final String RPC_PACKET_IN_COUNT = "delta_rpc_packet_in_count";
    private static final String RPC_PACKET_OUT_COUNT = "delta_rpc_packet_out_count";
    private static final String RPC_PACKET_NET_DELAY = "delta_rpc_packet_net_delay";
    private static final String RPC_PACKET_DELIVER_FAIL_COUNT = "delta_rpc_packet_deliver_fail_count";

    /**
     * Clog and GTS metric names; clogMetrics and gtsMetrics query them, and
     * generateClogRpcSnapshot and generateGtsRpcSnapshot route them.
     */
    private static final String CLOG_RPC_SUCCESS_TIME_US = "clog_rpc_success_time_us";
    private static final String CLOG_RPC_SUCCESS_COUNT = "clog_rpc_success_count";
    private static final String CLOG_RPC_COUNT = "clog_rpc_count";
    private static final String GTS_RPC_COUNT = "gts_rpc_count";

    /**
     * Location cache metric names, queried by locationCacheMetrics and routed by
     * generateLocationCacheRpcSnapshot.
     */
    private static final String LOCATION_CACHE_RPC_RENEW_COUNT = "location_cache_rpc_renew_count";
    private static final String LOCATION_CACHE_RENEW_COUNT = "location_cache_renew_count";
    private static final String LOCATION_CACHE_RPC_RENEW_FAIL_COUNT = "location_cache_rpc_renew_fail_count";


    @Override
    public String name() {
        return "RpcSnapshotOperator";
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        try {
            List<ObHistRpcEntity> totalRpcEntities = generateTotalRpcSnapshot(context);
            totalRpcRepository.saveAll(totalRpcEntities);
        } catch (Exception e) {
            log.warn("Fail to generate snapshot for rpc info: {}", ExceptionUtils.getStackTrace(e));
        }

        try {
            List<ObHistClogEntity> clogEntities = generateClogRpcSnapshot(context);
            clogRepository.saveAll(clogEntities);
        } catch (Exception e) {
            log.warn("Fail to generate snapshot for clog info: {}", ExceptionUtils.getStackTrace(e));
        }

        try {
            List<ObHistLocationCacheEntity> locationCacheEntities = generateLocationCacheRpcSnapshot(context);
            locationCacheRepository.saveAll(locationCacheEntities);
        } catch (Exception e) {
            log.warn("Fail to generate snapshot for location cache info: {}", ExceptionUtils.getStackTrace(e));
        }

        try {
            List<ObHistGtsEntity> gtsEntities = generateGtsRpcSnapshot(context);
            gtsRepository.saveAll(gtsEntities);
        } catch (Exception e) {
            log.warn("Fail to generate snapshot for rpc info: {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Each helper returns a fixed-size Arrays.asList view, which is enough because the lists are
     * only passed into query parameters.
     */
    private static List<String> totalMetrics() {
        return Arrays.asList(RPC_PACKET_IN, RPC_PACKET_OUT, RPC_PACKET_IN_COUNT, RPC_PACKET_OUT_COUNT,
                RPC_PACKET_NET_DELAY, RPC_PACKET_DELIVER_FAIL_COUNT);
    }

    private static List<String> gtsMetrics() {
        return Arrays.asList(GTS_RPC_COUNT);
    }

    private static List<String> clogMetrics() {
        return Arrays.asList(CLOG_RPC_COUNT, CLOG_RPC_SUCCESS_COUNT, CLOG_RPC_SUCCESS_TIME_US);
    }

    private static List<String> locationCacheMetrics() {
        return Arrays.asList(LOCATION_CACHE_RENEW_COUNT, LOCATION_CACHE_RPC_RENEW_COUNT,
                LOCATION_CACHE_RPC_RENEW_FAIL_COUNT);
    }

    /**
     * Builds one clog row per (ip, tenant) group from the three clog metrics; metrics missing from
     * a group leave their fields at the entity defaults.
     */
    @VisibleForTesting
    public List<ObHistClogEntity> generateClogRpcSnapshot(GenerateSnapshotContext context) {
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(buildTenantAndIpQueryParams(
                context, clogMetrics(), 60L));

        List<ObHistClogEntity> clogEntities = new ArrayList<>();
        // The grouping key is a Labels list that the code reads by position, so index 0 must be
        // the ip and index 1 the tenant id.
        Map<Labels, List<MetricValuesWithLabels>> metricMap = groupByIpAndTenantLabels(metricValues);
        metricMap.forEach((key, value) -> {
            ObHistClogEntity entity = new ObHistClogEntity();
            entity.setIp(key.get(0).labelValue);
            // Long.parseLong throws on a non-numeric tenant label; the exception leaves forEach
            // and reaches the catch in generateSnapshot, and no clog rows are saved for this
            // snapshot.
            entity.setObTenantId(Long.parseLong(key.get(1).labelValue));
            entity.setClusterName(context.clusterEntity.getName());
            entity.setObClusterId(context.clusterEntity.getObClusterId());
            entity.setSnapshotId(context.snapshotId);
            entity.setEndIntervalTime(context.endIntervalTime);

            for (MetricValuesWithLabels metricValuesWithLabels : value) {
                String metricName = metricValuesWithLabels.values.metricName;
                List<TimestampValue> values = metricValuesWithLabels.values.values;
                // An empty or null series is skipped rather than recorded as zero, so the matching
                // field keeps whatever default the entity has.
                if (CollectionUtils.isEmpty(values)) {
                    log.warn("Invalid metrics, no metrics named {}", metricName);
                    continue;
                }
                // All samples in the window are summed and then truncated toward zero. For
                // example, 1.5 + 2.7 = 4.2 is stored as 4, and an empty sample list is skipped.
                long totalValue = values.stream().map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0)
                        .longValue();
                // A switch on a String throws NullPointerException when metricName is null, which
                // also aborts this builder's whole batch.
                switch (metricName) {
                    case CLOG_RPC_COUNT:
                        entity.setRpcCount(totalValue);
                        break;
                    case CLOG_RPC_SUCCESS_COUNT:
                        entity.setRpcSuccessCount(totalValue);
                        break;
                    case CLOG_RPC_SUCCESS_TIME_US:
                        entity.setRpcSuccessTimeUs(totalValue);
                        break;
                    default:
                        log.warn("Invalid metric name {}", metricName);
                        break;
                }
            }
            // needRecord decides which rows are kept; rejected rows are dropped and logged only at
            // debug level.
            if (entity.needRecord()) {
                clogEntities.add(entity);
            } else {
                log.debug("Invalid entity, no need to save, entity is {}", entity);
            }
        });
        return clogEntities;
    }

    /**
     * Resolves a tenant id in a fixed order. A non-null obTenantIdStr is parsed and returned, and
     * it throws if the string is not numeric. Otherwise the first cluster tenant whose name
     * matches tenantName case-insensitively gives its id. Otherwise "500" gives 500 and anything
     * else gives -1. Examples: (null, "sys") with a tenant named SYS of id 1 returns 1; (null,
     * "1001") with no match returns -1.
     */
    static Long getObTenantId(GenerateSnapshotContext context, String obTenantIdStr, String tenantName) {
        if (null != obTenantIdStr) {
            return Long.parseLong(obTenantIdStr);
        }

        // findFirst means that when several tenants match ignoring case, the first in the
        // cluster's tenant list wins.
        Optional<Long> obTenantIdOptional = context.clusterEntity.getTenants().stream().filter(
                tenantEntity -> StringUtils.equalsIgnoreCase(tenantEntity.getName(), tenantName)).map(
                ObTenantEntity::getObTenantId).findFirst();
        if (obTenantIdOptional.isPresent()) {
            return obTenantIdOptional.get();
        } else {
            // Without a matching tenant entity, only the numeric name 500 is accepted as a tenant id
            try {
                long tenantId = Long.parseLong(tenantName);
                if (tenantId == 500L) {
                    return 500L;
                }
                // Numeric names other than 500 fall through to the same -1 result as non-numeric
                // names; -1 is the "unknown tenant" value callers must check for.
                log.warn("Unknown tenant exist, may has been deleted, tenant_name: {}", tenantName);
                return -1L;
            } catch (NumberFormatException e) {
                log.warn("Unknown tenant exist, may has been deleted, tenant_name: {}", tenantName);
                return -1L;
            }
        }
    }

    /**
     * Builds one total-RPC row per (ip, tenant) from the six packet metrics, with the same
     * grouping, parsing and failure behaviour as the clog builder.
     */
    @VisibleForTesting
    private List<ObHistRpcEntity> generateTotalRpcSnapshot(GenerateSnapshotContext context) {
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(buildTenantAndIpQueryParams(
                context, totalMetrics(), 60L));
        List<ObHistRpcEntity> totalRpcEntities = new ArrayList<>();
        Map<Labels, List<MetricValuesWithLabels>> metricMap = groupByIpAndTenantLabels(metricValues);


        metricMap.forEach((key, value) -> {
            ObHistRpcEntity entity = new ObHistRpcEntity();
            String ip = key.get(0).labelValue;
            entity.setObTenantId(Long.parseLong(key.get(1).labelValue));
            entity.setIp(ip);
            entity.setClusterName(context.clusterEntity.getName());
            entity.setObClusterId(context.clusterEntity.getObClusterId());
            entity.setSnapshotId(context.snapshotId);
            entity.setEndIntervalTime(context.endIntervalTime);
            for (MetricValuesWithLabels metricValuesWithLabels : value) {
                String metricName = metricValuesWithLabels.values.metricName;
                List<TimestampValue> values = metricValuesWithLabels.values.values;
                if (CollectionUtils.isEmpty(values)) {
                    log.warn("Invalid metrics, no metrics named {}", metricName);
                    continue;
                }
                // Each case sums the window's samples and truncates toward zero; for example,
                // samples 100.0 and 250.9 store 350 bytes or counts.
                switch (metricName) {
                    case RPC_PACKET_IN:
                        entity.setIncomingSizeByte(values.stream()
                                .map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0).longValue());
                        break;
                    case RPC_PACKET_IN_COUNT:
                        entity.setIncomingCount(values.stream()
                                .map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0).longValue());
                        break;
                    case RPC_PACKET_OUT:
                        entity.setOutgoingSizeByte(values.stream()
                                .map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0).longValue());
                        break;
                    case RPC_PACKET_OUT_COUNT:
                        entity.setOutgoingCount(values.stream()
                                .map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0).longValue());
                        break;
                    case RPC_PACKET_DELIVER_FAIL_COUNT:
                        entity.setOutgoingFailCount(values.stream()
                                .map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0).longValue());
                        break;
                    case RPC_PACKET_NET_DELAY:
                        entity.setNetDelayTimeUs(values.stream()
                                .map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0).longValue());
                        break;
                    default:
                        log.warn("Invalid metric name {}", metricName);
                        break;
                }
            }
            // Rejected total-RPC rows are logged at warn level, while the other three builders log
            // theirs at debug.
            if (entity.needRecord()) {
                totalRpcEntities.add(entity);
            } else {
                log.warn("Invalid entity, no need to save, entity is {}", entity);
            }
        });
        return totalRpcEntities;
    }

    /**
     * Computes per-key deltas between two cumulative packet snapshots, with minuend as the newer
     * one. Keys only in subtrahend are dropped, and results follow minuend's iteration order.
     * Example: an incoming count of 120 now against 100 before gives 20, while 30 against 100
     * gives 30.
     */
    @VisibleForTesting
    public static List<ObHistPacketEntity> subtraction(
            GenerateSnapshotContext context,
            Map<ObHistPacketEntity.GroupByKey, ObHistPacketEntity> minuend,
            Map<ObHistPacketEntity.GroupByKey, ObHistPacketEntity> subtrahend) {
        List<ObHistPacketEntity> results = new ArrayList<>();
        // With no earlier snapshot, every current entity is returned as is, in a new list.
        if (subtrahend == null) {
            return new ArrayList<>(minuend.values());
        }
        minuend.forEach((key, minuendEntity) -> {
            if (!subtrahend.containsKey(key)) {
                // A key with no earlier value passes through as the same object, so it keeps its
                // own snapshot id and interval time, not the context's.
                results.add(minuendEntity);
            } else {
                ObHistPacketEntity subtrahendEntity = subtrahend.get(key);
                // Matched keys produce a new entity whose identity fields come from the key and
                // whose snapshot fields come from the context.
                ObHistPacketEntity resultEntity = new ObHistPacketEntity();
                resultEntity.setClusterName(context.clusterEntity.getName());
                resultEntity.setEndIntervalTime(context.endIntervalTime);
                resultEntity.setObClusterId(context.clusterEntity.getObClusterId());
                resultEntity.setIp(key.getIp());
                resultEntity.setObTenantId(key.getObTenantId());
                resultEntity.setPacketCode(key.getPacketCode());
                resultEntity.setPacketName(key.getPacketName());
                resultEntity.setSnapshotId(context.snapshotId);

                // When the earlier value is larger, the current value is kept instead of a negative delta
                resultEntity.setIncomingCount(
                        minuendEntity.getIncomingCount() >= subtrahendEntity.getIncomingCount()
                                ? minuendEntity.getIncomingCount() - subtrahendEntity.getIncomingCount()
                                : minuendEntity.getIncomingCount());
                resultEntity.setIncomingSizeByte(minuendEntity.getIncomingSizeByte() >= subtrahendEntity.getIncomingSizeByte()
                        ? minuendEntity.getIncomingSizeByte() - subtrahendEntity.getIncomingSizeByte()
                        : minuendEntity.getIncomingSizeByte());
                resultEntity.setOutgoingCount(minuendEntity.getOutgoingCount() >= subtrahendEntity.getOutgoingCount()
                        ? minuendEntity.getOutgoingCount() - subtrahendEntity.getOutgoingCount()
                        : minuendEntity.getOutgoingCount());
                resultEntity.setOutgoingSizeByte(minuendEntity.getOutgoingSizeByte() >= subtrahendEntity.getOutgoingSizeByte()
                        ? minuendEntity.getOutgoingSizeByte() - subtrahendEntity.getOutgoingSizeByte()
                        : minuendEntity.getOutgoingSizeByte());
                resultEntity.setOutgoingFailCount(minuendEntity.getOutgoingFailCount() >= subtrahendEntity.getOutgoingFailCount()
                        ? minuendEntity.getOutgoingFailCount() - subtrahendEntity.getOutgoingFailCount()
                        : minuendEntity.getOutgoingFailCount());
                // Only these six counters are carried into the result entity; the same
                // keep-current rule applies to each one on its own.
                resultEntity.setOutgoingTimeoutCount(minuendEntity.getOutgoingTimeoutCount() >= subtrahendEntity.getOutgoingTimeoutCount()
                        ? minuendEntity.getOutgoingTimeoutCount() - subtrahendEntity.getOutgoingTimeoutCount() : minuendEntity.getOutgoingTimeoutCount());
                results.add(resultEntity);
            }
        });
        return results;
    }

    /**
     * Builds one location cache row per (ip, tenant) from the three renewal metrics; it groups,
     * parses tenant labels and skips empty series the same way as the clog builder.
     */
    @VisibleForTesting
    public List<ObHistLocationCacheEntity> generateLocationCacheRpcSnapshot(GenerateSnapshotContext context) {
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(buildTenantAndIpQueryParams(
                context, locationCacheMetrics(), 60L));

        List<ObHistLocationCacheEntity> locationCacheEntities = new ArrayList<>();
        Map<Labels, List<MetricValuesWithLabels>> metricMap = groupByIpAndTenantLabels(metricValues);
        metricMap.forEach((key, value) -> {
            ObHistLocationCacheEntity entity = new ObHistLocationCacheEntity();
            entity.setIp(key.get(0).labelValue);
            // A non-numeric tenant label throws here and loses every location cache row for this
            // snapshot.
            entity.setObTenantId(Long.parseLong(key.get(1).labelValue));
            entity.setClusterName(context.clusterEntity.getName());
            entity.setObClusterId(context.clusterEntity.getObClusterId());
            entity.setSnapshotId(context.snapshotId);
            entity.setEndIntervalTime(context.endIntervalTime);

            for (MetricValuesWithLabels metricValuesWithLabels : value) {
                String metricName = metricValuesWithLabels.values.metricName;
                List<TimestampValue> values = metricValuesWithLabels.values.values;
                if (CollectionUtils.isEmpty(values)) {
                    log.warn("Invalid metrics, no metrics named {}", metricName);
                    continue;
                }
                // The sum uses the same truncation as the other builders; for example, 0.4 + 0.4 =
                // 0.8 is stored as 0.
                long totalValue = values.stream().map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0)
                        .longValue();
                switch (metricName) {
                    case LOCATION_CACHE_RENEW_COUNT:
                        entity.setRenewCount(totalValue);
                        break;
                    case LOCATION_CACHE_RPC_RENEW_COUNT:
                        entity.setRpcRenewCount(totalValue);
                        break;
                    case LOCATION_CACHE_RPC_RENEW_FAIL_COUNT:
                        entity.setRpcRenewFailCount(totalValue);
                        break;
                    default:
                        log.warn("Invalid metric name {}", metricName);
                        break;
                }
            }
            if (entity.needRecord()) {
                locationCacheEntities.add(entity);
            } else {
                log.debug("Invalid entity, no need to save, entity is {}", entity);
            }
        });
        return locationCacheEntities;
    }

    /**
     * Builds one GTS row per (ip, tenant) from its single metric; it uses an if in place of a
     * switch because only one name can match.
     */
    @VisibleForTesting
    public List<ObHistGtsEntity> generateGtsRpcSnapshot(GenerateSnapshotContext context) {
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(buildTenantAndIpQueryParams(
                context, gtsMetrics(), 60L));

        List<ObHistGtsEntity> gtsEntities = new ArrayList<>();
        Map<Labels, List<MetricValuesWithLabels>> metricMap = groupByIpAndTenantLabels(metricValues);
        metricMap.forEach((key, value) -> {
            ObHistGtsEntity entity = new ObHistGtsEntity();
            entity.setIp(key.get(0).labelValue);
            // A non-numeric tenant label throws here and loses every GTS row for this snapshot.
            entity.setObTenantId(Long.parseLong(key.get(1).labelValue));
            entity.setClusterName(context.clusterEntity.getName());
            entity.setObClusterId(context.clusterEntity.getObClusterId());
            entity.setSnapshotId(context.snapshotId);
            entity.setEndIntervalTime(context.endIntervalTime);

            for (MetricValuesWithLabels metricValuesWithLabels : value) {
                String metricName = metricValuesWithLabels.values.metricName;
                List<TimestampValue> values = metricValuesWithLabels.values.values;
                if (CollectionUtils.isEmpty(values)) {
                    log.warn("Invalid metrics, no metrics named {}", metricName);
                    continue;
                }
                long totalValue = values.stream().map(TimestampValue::getValue).reduce(Double::sum).orElse(0.0)
                        .longValue();
                // Calling equals on the constant means a null metricName only logs a warning here,
                // whereas the switch statements in the other builders would throw.
                if (GTS_RPC_COUNT.equals(metricName)) {
                    entity.setRpcCount(totalValue);
                } else {
                    log.warn("Invalid metric name {}", metricName);
                }
            }
            // needRecord again filters the rows; kept rows are returned in the grouping map's
            // iteration order.
            if (entity.needRecord()) {
                gtsEntities.add(entity);
            } else {
                log.debug("Invalid entity, no need to save, entity is {}", entity);
            }
        });
        return gtsEntities;
    }
}
