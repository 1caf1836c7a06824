/*
 * Static accessors that fetch Spring beans by type through BeanUtils.getBean, for subtasks and
 * other code that is not injected. The getters keep no state and repeat the lookup on every call.
 * The only shared state is a lazily created ForkJoinPool, built at most once per loaded class by
 * double-checked locking and then handed to every caller.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.monitor.MetricPublishService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.logservice.LogServiceClusterService;
import com.veldevel.ocp.logservice.LogServiceClusterSyncService;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import java.util.concurrent.ForkJoinPool;

/**
 * Beans that subtasks (plain objects, not beans themselves) look up.
 */
public final class Beans {

    /**
     * volatile is what makes the double-checked locking below correct. Without it, another thread
     * could see the reference before the pool's construction is visible to it.
     */
    private static volatile ForkJoinPool generateSnapshotForkJoin;

    private Beans() {
    }

    /**
     * No bean reference is cached here; each call performs the lookup again, so a caller that uses
     * the bean in a loop can keep the returned reference.
     */
    public static PropertyService propertyService() {
        return BeanUtils.getBean(PropertyService.class);
    }

    public static PropertyManager propertyManager() {
        return BeanUtils.getBean(PropertyManager.class);
    }

    public static CredentialService credentialService() {
        return BeanUtils.getBean(CredentialService.class);
    }

    public static ObAccessorFactory obAccessorFactory() {
        return BeanUtils.getBean(ObAccessorFactory.class);
    }

    public static UserObOperatorFactory userObOperatorFactory() {
        return BeanUtils.getBean(UserObOperatorFactory.class);
    }

    public static SystemOdpOperatorFactory systemOdpOperatorFactory() {
        return BeanUtils.getBean(SystemOdpOperatorFactory.class);
    }

    public static ObproxyDaoManager obproxyDaoManager() {
        return BeanUtils.getBean(ObproxyDaoManager.class);
    }

    public static LogServiceDaoManager logServiceDaoManager() {
        return BeanUtils.getBean(LogServiceDaoManager.class);
    }

    public static LogServiceClusterService logServiceClusterService() {
        return BeanUtils.getBean(LogServiceClusterService.class);
    }

    public static LogServiceClusterSyncService logServiceClusterSyncService() {
        return BeanUtils.getBean(LogServiceClusterSyncService.class);
    }

    public static RegionService regionService() {
        return BeanUtils.getBean(RegionService.class);
    }

    public static HostOperationService hostOperationService() {
        return BeanUtils.getBean(HostOperationService.class);
    }

    public static HostServiceManager hostServiceManager() {
        return BeanUtils.getBean(HostServiceManager.class);
    }

    /**
     * This is the same factory that AgentAsyncTaskHelper and InactiveAgentModuleTask fetch
     * directly through BeanUtils to create agent executors for a host.
     */
    public static RemoteExecutorFactory remoteExecutorFactory() {
        return BeanUtils.getBean(RemoteExecutorFactory.class);
    }

    public static SoftwarePackageService softwarePackageService() {
        return BeanUtils.getBean(SoftwarePackageService.class);
    }

    public static ClusterDaoManager clusterDaoManager() {
        return BeanUtils.getBean(ClusterDaoManager.class);
    }

    public static TenantDaoManager tenantDaoManager() {
        return BeanUtils.getBean(TenantDaoManager.class);
    }

    public static TenantService tenantService() {
        return BeanUtils.getBean(TenantService.class);
    }

    public static HostService hostService() {
        return BeanUtils.getBean(HostService.class);
    }

    public static MetricPublishService metricPublishService() {
        return BeanUtils.getBean(MetricPublishService.class);
    }

    /**
     * The pool snapshot generation fans out on, one per process.
     */
    public static ForkJoinPool generateSnapshotForkJoin() {
        // Fast path: once the pool exists, callers return it without taking the lock.
        if (generateSnapshotForkJoin == null) {
            // Only threads that find no pool yet contend for the class lock.
            synchronized (Beans.class) {
                // The second check stops a thread that waited on the lock from creating another
                // pool after the first thread already set one.
                if (generateSnapshotForkJoin == null) {
                    // Parallelism is fixed at the processor count seen on first use; for example,
                    // eight available processors give eight worker threads for the life of the
                    // pool.
                    generateSnapshotForkJoin = new ForkJoinPool(Runtime.getRuntime().availableProcessors());
                }
            }
        }
        return generateSnapshotForkJoin;
    }
}
