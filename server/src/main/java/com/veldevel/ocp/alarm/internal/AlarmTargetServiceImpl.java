/*
 * Keeps a registry of target suppliers and calls every one on each listing, so targets reflect
 * each supplier's answer at that moment and nothing is cached between listings. Results follow
 * registration order.
 */
package com.veldevel.ocp.alarm.internal;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AlarmTargetServiceImpl implements AlarmTargetService {

    /**
     * Copy-on-write list: iteration works on a snapshot, so a provider registered while a listing
     * runs is first seen on the next listing, and no ConcurrentModificationException can occur.
     */
    private final List<Supplier<AlarmTarget>> providers = new CopyOnWriteArrayList<>();

    @Override
    public void addAlarmTargetProvider(Supplier<AlarmTarget> provider) {
        providers.add(provider);
    }

    @Override
    public List<AlarmTarget> listAlarmTargets() {
        List<AlarmTarget> targets = new ArrayList<>();
        for (Supplier<AlarmTarget> provider : providers) {
            try {
                AlarmTarget target = provider.get();
                if (target != null) {
                    targets.add(target);
                }
            } catch (Exception e) {
                // The exception is logged and the loop goes on with the next provider.
                log.warn("Alarm target provider failed", e);
            }
        }
        return targets;
    }
}
