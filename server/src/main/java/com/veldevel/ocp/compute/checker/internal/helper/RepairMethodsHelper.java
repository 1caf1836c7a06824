/*
 * Builds an in-memory catalogue in its constructor. It creates the nine repair method instances,
 * gives each the RemoteExecutorFactory obtained from BeanUtils.getBean, and indexes them by class
 * name. Each plan row then becomes an ItemRepairPlan whose repair and rollback method names are
 * resolved against that index. After construction both maps are only read, through
 * getItemRepairPlan.
 */
package com.veldevel.ocp.compute.checker.internal.helper;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerRepairPlanEntity;
import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairPlan;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairClockSource;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairKernelParams;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairPackageNetInstall;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairProcessLimits;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairSelinux;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairService;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairSwap;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairTHP;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairUserAccount;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The repair-plan catalogue: one ItemRepairPlan per check item id, with the repair and rollback
 * methods that the plan rows name (by {@link RepairMethod#getClassName()}) resolved to instances
 * that hold the RemoteExecutorFactory.
 */
@Slf4j
public class RepairMethodsHelper {

    /**
     * Keyed by getClassName; a later method reporting the same name would replace an earlier one.
     * One instance serves every plan that names it.
     */
    private final Map<String, RepairMethod> repairMethods = new HashMap<>();

    /**
     * Keyed by check item id; when two rows share an id, the later row's plan replaces the earlier
     * one.
     */
    private final Map<Long, ItemRepairPlan> itemRepairPlans = new HashMap<>();

    public RepairMethodsHelper(List<SystemCheckerRepairPlanEntity> repairPlans) {
        // Fetched once and handed to every method before any plan refers to them.
        RemoteExecutorFactory remoteExecutorFactory = BeanUtils.getBean(RemoteExecutorFactory.class);
        for (RepairMethod method : List.of(new RepairClockSource(), new RepairKernelParams(),
                new RepairPackageNetInstall(), new RepairProcessLimits(), new RepairSelinux(), new RepairService(),
                new RepairSwap(), new RepairTHP(), new RepairUserAccount())) {
            method.setRemoteExecutorFactory(remoteExecutorFactory);
            repairMethods.put(method.getClassName(), method);
        }
        // The methods must be registered before this loop runs, because findMethod reads
        // repairMethods.
        for (SystemCheckerRepairPlanEntity plan : repairPlans) {
            itemRepairPlans.put(plan.getCheckItemId(), ItemRepairPlan.builder()
                    .checkItemId(plan.getCheckItemId())
                    .repairable(plan.getRepairable())
                    .repairHint(plan.getRepairHint())
                    .description(plan.getDescription())
                    .repairMethod(findMethod(plan.getRepairMethod(), plan))
                    .parameters(plan.getParameters())
                    .rollbackRepairMethod(findMethod(plan.getRollbackMethod(), plan))
                    .rollbackParameters(plan.getRollbackParameters())
                    .rollbackReplaceField(plan.getRollbackReplaceField())
                    .build());
        }
        // Counts distinct check item ids, so the number can be below the row count when ids
        // repeat.
        log.info("loaded {} system checker repair plans", itemRepairPlans.size());
    }

    /**
     * A null or empty name means the plan has no such method, and the result is null without a log
     * line. A name not in the index is logged as a warning and also yields null, so the plan still
     * loads but without that method.
     */
    private RepairMethod findMethod(String name, SystemCheckerRepairPlanEntity plan) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        RepairMethod method = repairMethods.get(name);
        if (method == null) {
            log.warn("repair plan of check item {} names unknown repair method {}", plan.getCheckItemId(), name);
        }
        return method;
    }

    /**
     * @return the plan of the check item, or null when none is loaded
     */
    public ItemRepairPlan getItemRepairPlan(Long checkItemId) {
        return itemRepairPlans.get(checkItemId);
    }
}
