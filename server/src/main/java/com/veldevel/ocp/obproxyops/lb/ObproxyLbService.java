/*
 * Contract for managing load balancers in front of OBProxy clusters. LB services are registered
 * and listed by factory name, while LB instances are added per cluster with a service id in their
 * config. OBProxy servers are attached to or removed from resource pools, and their weights are
 * cleared or restored. Instance configs can be exported as a Resource or parsed from an uploaded
 * file.
 */
package com.veldevel.ocp.obproxyops.lb;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.LBService;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

/**
 * interface to add/delete/update load balance instances
 */
public interface ObproxyLbService {

    /**
     * These values are strings, matching the String status argument of the resource update methods
     * below.
     */
    String OBPROXY_OFFLINE = "0";
    String OBPROXY_ONLINE = "100";

    String ODP_APP_NAME_FOR_LB = "odp";

    void addObproxyToResourcePool(Long resourcePoolId, Long obproxyId);

    void removeObproxyFromResourcePool(Long resourcePoolId, Long obproxyId);

    LBService addLBService(LBServiceConfigParam param);

    List<LBService> listLBService(String serviceFactoryName);

    LBService updateLBService(Long serviceId, LBServiceConfigParam param);

    /**
     * Unlike addLBInstance, this returns a task-engine TaskInstance rather than the created
     * instance, so the work runs as a tracked task.
     */
    TaskInstance addLBInstanceAndAddResources(Long clusterId, LBInstanceConfigParam param);

    LBInstance addLBInstance(Long clusterId, LBInstanceConfigParam param);

    /**
     * This overload takes an already loaded cluster entity instead of its id.
     */
    LBInstance addLBInstance(ObproxyClusterEntity cluster, LBInstanceConfigParam param);

    LBInstance updateLBInstance(Long instanceId, LBInstanceConfigParam param);

    List<LBInstance> listLBInstance(Long clusterId);

    Resource exportLbInstanceConfig(Long clusterId);

    List<LBInstance> parseLbInstanceConfigFile(MultipartFile file);

    void clearObproxiesWeight(Long clusterId, List<Long> obproxyIds);

    void restoreObproxiesWeight(Long clusterId, List<Long> obproxyIds);

    void updateObproxyResource(Long obproxyId, String status);

    void updateObproxyResourceWithoutChangingObproxyLBStatus(ObproxyServerEntity server, String status);

    void deleteLBInstance(Long instanceId, boolean force);

    void deleteAllLBInstanceOfCluster(Long clusterId, boolean force);

    /**
     * This is the meta-only counterpart of deleteAllLBInstanceOfCluster and takes no force flag.
     */
    void deleteAllLBInstanceMetaOfCluster(Long clusterId);

    List<ObproxyAddressAndPortWrapper> findLBAddressAndPort(ObproxyClusterEntity cluster);

    /**
     * filter is a raw Map, so its keys and value types are not fixed by this signature.
     */
    List<ObproxyAddressAndPortWrapper> findRealServerListOfLbInstance(Long clusterId, Long instanceId, Map filter);

    /**
     * It takes one config param per instance and returns a list of Long ids.
     */
    List<Long> addLBInstanceMetaOfCluster(Long clusterId, List<LBInstanceConfigParam> params);

}
