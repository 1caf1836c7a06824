package com.veldevel.ocp.lb.manager;

import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.model.LBService;
import com.veldevel.ocp.lb.manager.model.LBServiceStatement;

import java.util.List;
import java.util.Optional;

/**
 * Keeps LB objects (service, instance, resource pool, resource) in the metadb and brings the load
 * balancer, reached through the LBObjectFactory bean of the service type, to the stated state.
 */
public interface LBManager {

    /**
     * Creates, updates or repairs the objects of the statement, and returns the service branch.
     */
    LBService apply(LBServiceStatement lbServiceStatement);

    /**
     * The stored chain of the object, health-checked.
     */
    LBService query(Long id);

    List<LBService> listAllService();

    /**
     * Removes the object and its offspring from the load balancer and the metadb, deepest first.
     */
    void evict(Long id, boolean skipException);

    /**
     * Deletes the object and its offspring from the metadb only.
     */
    void deleteMeta(Long id);

    /**
     * Records the instance and resource pool of the statement in the metadb only; returns the id of
     * the deepest object recorded.
     */
    Long update(LBServiceStatement lbServiceStatement);

    List<LBService> queryObject(String appName, Long externalId, LBObjectType type);

    List<LBService> queryObject(Long parentId, Long externalId, LBObjectType type);

    Optional<LBService> queryObject(Long id);

    LBService queryObjectByConfig(LBServiceStatement lbServiceStatement);
}
