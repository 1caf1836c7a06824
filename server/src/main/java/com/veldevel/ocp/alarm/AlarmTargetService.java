package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmTarget;

import java.util.List;
import java.util.function.Supplier;

public interface AlarmTargetService {

    /**
     * Registers a supplier that is asked for its target each time the targets are listed.
     */
    void addAlarmTargetProvider(Supplier<AlarmTarget> provider);

    /**
     * The targets of every registered provider; a provider that gives null or fails is left out.
     */
    List<AlarmTarget> listAlarmTargets();
}
