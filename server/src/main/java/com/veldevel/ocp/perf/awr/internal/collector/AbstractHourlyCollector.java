/*
 * Keeps one hour-stamped snapshot of monitoring items per cluster and cache type, so that current
 * readings can be turned into differences from the previous hour. Subclasses supply the cache
 * type, the mapping of an item to a cache entity, and the subtraction of two readings. recache
 * fetches fresh items through a monitor operator, replaces the stored rows, and returns the items.
 * getLastHourCachedData reads back the rows stamped with the previous hour. calDelta pairs old and
 * new items by name and subtracts each pair.
 */
package com.veldevel.ocp.perf.awr.internal.collector;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.perf.awr.entity.ObHistHourCacheEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistHourCacheRepository;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
abstract class AbstractHourlyCollector<T> {

    private final SystemObOperatorFactory systemObOperatorFactory;
    private final ObHistHourCacheRepository obHistHourCacheRepository;

    abstract ObHistHourCacheEntity.HourCacheType getCacheType();

    abstract T delta(T now, T past);

    abstract ObHistHourCacheEntity mapToCache(T obj);

    AbstractHourlyCollector(SystemObOperatorFactory systemObOperatorFactory,
                            ObHistHourCacheRepository obHistHourCacheRepository) {
        this.systemObOperatorFactory = systemObOperatorFactory;
        this.obHistHourCacheRepository = obHistHourCacheRepository;
    }

    List<T> recache(Long clusterId, Function<ObMonitorOperator, List<T>> function) {
        List<T> newObjs = function.apply(getObMonitorOperator(clusterId));
        // Truncates to the start of the current hour, e.g. 14:37:12.5 becomes 14:00:00, so that
        // getLastHourCachedData can match this stamp an hour later.
        OffsetDateTime cacheTime = OffsetDateTime.now().withMinute(0).withSecond(0).withNano(0);
        List<ObHistHourCacheEntity> obHistHourCacheEntities = newObjs.stream()
            .map(this::mapToCache)
            .peek(o -> {
                o.setCacheTime(cacheTime);
                o.setCacheType(getCacheType());
                o.setClusterId(clusterId);
            })
            .collect(Collectors.toList());

        // Removes every row for this cluster and type, whatever its hour, so the previous hour's
        // rows must be read before recache runs in a new hour.
        int deleted = obHistHourCacheRepository.deleteByClusterIdAndCacheType(clusterId, getCacheType());
        obHistHourCacheRepository.saveAll(obHistHourCacheEntities);

        log.info("Recache hour data, clusterId={}, type={}, deleted={}, cached={}, cacheTime={}",
            clusterId, getCacheType(), deleted, obHistHourCacheEntities.size(), cacheTime);

        return newObjs;
    }

    List<T> getLastHourCachedData(Long clusterId, Class<T> tClass) {
        // At 14:37 this matches rows stamped 13:00. If the last recache ran in any other hour, the
        // result is empty.
        OffsetDateTime cacheTime = OffsetDateTime.now().withMinute(0).withSecond(0).withNano(0).minusHours(1);
        List<ObHistHourCacheEntity> allByClusterId = obHistHourCacheRepository
            .findByClusterIdAndCacheTypeAndCacheTime(clusterId, getCacheType(), cacheTime);
        List<T> objects = new ArrayList<>();
        for (ObHistHourCacheEntity e : allByClusterId) {
            // Each stored value is parsed as JSON into tClass, so the value set by mapToCache must
            // parse back to this class.
            T t = JsonUtils.fromJson(e.getValue(), tClass);
            objects.add(t);
        }
        log.info("Get last hour cached data, clusterId={}, type={}, count={}",
            clusterId, getCacheType(), objects.size());
        return objects;
    }

    /**
     * 返回相减结果
     */
    List<T> calDelta(List<T> oldObjs, List<T> newObjs, Function<T, String> nameGetter) {
        // Only names found in both lists get a delta. A name present in one list only is dropped.
        List<String> cacheNames = mapAndRetainAll(oldObjs, newObjs, nameGetter);
        // The callers' lists are sorted in place, so they must be mutable.
        oldObjs.sort(Comparator.comparing(nameGetter));
        newObjs.sort(Comparator.comparing(nameGetter));
        cacheNames.sort(String::compareTo);

        int nowIdx = 0;
        int historyIdx = 0;
        List<T> deltaResults = new ArrayList<>();

        // Walks both sorted lists in step. For example, old [a,b,c] and new [b,c,d] give names
        // [b,c] and the results delta(b,b) and delta(c,c).
        for (String name : cacheNames) {
            while (nowIdx < newObjs.size() && nameGetter.apply(newObjs.get(nowIdx)).compareTo(name) < 0) {
                nowIdx++;
            }
            while (historyIdx < oldObjs.size() && !name.equals(nameGetter.apply(oldObjs.get(historyIdx)))) {
                historyIdx++;
            }
            // Stops once either list is exhausted, for example when a repeated name has fewer
            // copies in new.
            if (nowIdx >= newObjs.size() || historyIdx >= oldObjs.size()) {
                break;
            }
            // This is reached when old holds more copies of a name than new. For example, with old
            // [a,a,b] and new [a,b], the second old a is skipped.
            if (!name.equals(nameGetter.apply(newObjs.get(nowIdx)))) {
                historyIdx++;
                continue;
            }
            T now = newObjs.get(nowIdx++);
            T past = oldObjs.get(historyIdx++);
            T value = delta(now, past);
            deltaResults.add(value);
        }
        return deltaResults;
    }

    /**
     * Entries are matched by equals, and any duplicates in list1 are kept.
     */
    private <IN, OUT> List<OUT> mapAndRetainAll(List<IN> list1, List<IN> list2, Function<IN, OUT> mapper) {
        List<OUT> mapped1 = list1.stream().map(mapper).collect(Collectors.toList());
        List<OUT> mapped2 = list2.stream().map(mapper).collect(Collectors.toList());
        mapped1.retainAll(mapped2);
        return mapped1;
    }

    private ObMonitorOperator getObMonitorOperator(Long clusterId) {
        return systemObOperatorFactory.createObMonitorOperator(clusterId);
    }
}
