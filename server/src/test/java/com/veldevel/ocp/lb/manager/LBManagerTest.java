/*
 * Exercises LBManager's reconcile, query, evict and metadata operations on a tree of service,
 * instance, resource pool and resources stored in the metadb. Every test first builds the same
 * tree with applyTree, then checks status, masked secrets, health codes or removal. setUp deletes
 * each stored object carrying the test's app name and opens a loopback ServerSocket as the backend
 * whose reachability the health check sees; tearDown closes it.
 */
package com.veldevel.ocp.lb.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.exception.LBServiceException;
import com.veldevel.ocp.lb.manager.entity.LBObjectEntity;
import com.veldevel.ocp.lb.manager.model.LBInstance;
import com.veldevel.ocp.lb.manager.model.LBInstanceStatement;
import com.veldevel.ocp.lb.manager.model.LBObjectStatus;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.model.LBResourcePool;
import com.veldevel.ocp.lb.manager.model.LBResourcePoolStatement;
import com.veldevel.ocp.lb.manager.model.LBResourceStatement;
import com.veldevel.ocp.lb.manager.model.LBService;
import com.veldevel.ocp.lb.manager.model.LBServiceStatement;
import com.veldevel.ocp.lb.manager.repo.LBObjectRepository;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.standin.StandInLBObjectFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The LB object tree kept in the metadb, driven through the stand-in load balancer's factory.
 */
@SpringBootTest(classes = OcpApplication.class)
class LBManagerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String APP = "lbt-app";

    @Autowired
    private LBManager lbManager;

    @Autowired
    private LBObjectRepository repository;

    private ServerSocket backend;

    @BeforeEach
    void setUp() throws IOException {
        // Only rows with this app name are removed, so other data in the shared metadb stays.
        repository.deleteAll(repository.findAll().stream().filter(e -> APP.equals(e.appName)).toList());
        // Port 0 lets the system choose a free port, bound to 127.0.0.1.
        backend = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @AfterEach
    void tearDown() throws IOException {
        backend.close();
    }

    /**
     * A new service with an instance and a pool the balancer refuses (no listener port): the pool is kept as
     * FAILED; applying again with the port brings it to NORMAL and adds a backend.
     */
    private LBService applyTree() {
        // First statement: a pool whose info is empty and so has no listener port.
        LBServiceStatement first = LBServiceStatement.builder().beanName(StandInLBObjectFactory.SERVICE_TYPE)
                .appName(APP).info(json(Map.of("accessKey", "ak", "accessSecret", "sk")))
                .lbInstanceStatement(LBInstanceStatement.builder().appName(APP).externalId(11L)
                        .info(json(Map.of("name", "lbt-ins")))
                        .resourcePool(LBResourcePoolStatement.builder().appName(APP).info(json(Map.of())).build())
                        .build())
                .build();
        // The exception carries the id of the object that failed, here the pool.
        LBServiceException refused = assertThrows(LBServiceException.class, () -> lbManager.apply(first));
        // The pool row is kept despite the failure, in FAILED state.
        LBObjectEntity failedPool = repository.findById(refused.getId()).get();
        assertEquals(LBLifecycleState.FAILED, failedPool.state);
        // parentId leads upward, from pool to instance and from instance to service.
        LBObjectEntity instance = repository.findById(failedPool.parentId).get();
        assertEquals(LBLifecycleState.NORMAL, instance.state);

        // The second statement names the existing service, instance and pool by id, so apply
        // updates them rather than creating new ones. The pool now gets port 2883 and one backend
        // at the socket's port.
        LBServiceStatement second = LBServiceStatement.builder().id(instance.parentId)
                .beanName(StandInLBObjectFactory.SERVICE_TYPE)
                .lbInstanceStatement(LBInstanceStatement.builder().id(instance.id)
                        .resourcePool(LBResourcePoolStatement.builder().id(failedPool.id)
                                .info(json(Map.of("port", "2883")))
                                .lbResources(List.of(LBResourceStatement.builder().appName(APP)
                                        .info(json(Map.of("ip", "127.0.0.1",
                                                "port", String.valueOf(backend.getLocalPort()))))
                                        .build()))
                                .build())
                        .build())
                .build();
        return lbManager.apply(second);
    }

    @Test
    void applyReconciles() {
        LBService service = applyTree();
        assertEquals(LBObjectStatus.NORMAL, service.status);
        // Only the answer is masked.
        assertEquals("******", service.info.get("accessSecret").asText());
        LBInstance instance = service.lbInstances.get(0);
        assertTrue(instance.info.get("address").asText().startsWith("127.0.1."));
        LBResourcePool pool = instance.lbResourcePools.get(0);
        assertEquals(LBObjectStatus.NORMAL, pool.status);
        assertEquals("2883", pool.info.get("port").asText());
        assertEquals(LBObjectStatus.NORMAL, pool.lbResources.get(0).status);
        // the stored state keeps the secret; only the answer is masked
        assertEquals("sk", repository.findById(service.id).get().stateSet.get("accessSecret").asText());
    }

    @Test
    void queryChecksHealth() throws IOException {
        LBService applied = applyTree();
        Long resourceId = applied.lbInstances.get(0).lbResourcePools.get(0).lbResources.get(0).id;
        // Querying by the resource's id returns the whole service tree; 200 here means the backend
        // socket was reachable.
        assertEquals(200, lbManager.query(resourceId).lbInstances.get(0).lbResourcePools.get(0).lbResources.get(0)
                .errorCode);

        // With the socket closed the resource reports 503, while the instance stays at 200.
        backend.close();
        LBService checked = lbManager.query(applied.id);
        assertEquals(503, checked.lbInstances.get(0).lbResourcePools.get(0).lbResources.get(0).errorCode);
        assertEquals(200, checked.lbInstances.get(0).errorCode);
        assertEquals("******", checked.info.get("accessSecret").asText());

        assertTrue(lbManager.listAllService().stream().anyMatch(s -> applied.id.equals(s.id)));
        // Looks up by app name, external id 11 and object type.
        assertEquals(applied.lbInstances.get(0).id,
                lbManager.queryObject(APP, 11L, LBObjectType.LB_INSTANCE).get(0).lbInstances.get(0).id);
        // queryObject by an instance id returns the enclosing service.
        assertEquals(applied.id, lbManager.queryObject(applied.lbInstances.get(0).id).get().id);
    }

    @Test
    void evictRemovesFromBalancerAndMetadb() {
        LBService applied = applyTree();
        LBInstance instance = applied.lbInstances.get(0);
        Long poolId = instance.lbResourcePools.get(0).id;

        // The test expects the instance and its pool to be gone from the metadb afterwards.
        lbManager.evict(instance.id, false);
        assertTrue(repository.findById(instance.id).isEmpty());
        assertTrue(repository.findById(poolId).isEmpty());
        LBService left = lbManager.query(applied.id);
        // The service itself still reports 200, with lbInstances null rather than an empty list.
        assertEquals(200, left.errorCode);
        assertNull(left.lbInstances);
    }

    @Test
    void recordAndDeleteMetadata() {
        LBService applied = applyTree();
        // update records a new instance and pool under the existing service and returns the pool's
        // id.
        Long poolId = lbManager.update(LBServiceStatement.builder().id(applied.id)
                .lbInstanceStatement(LBInstanceStatement.builder().appName(APP).externalId(12L)
                        .serviceType(StandInLBObjectFactory.SERVICE_TYPE).status(LBObjectStatus.NORMAL)
                        .info(json(Map.of("name", "recorded")))
                        .resourcePool(LBResourcePoolStatement.builder().appName(APP).info(json(Map.of("port", "80")))
                                .build())
                        .build())
                .build());
        LBObjectEntity pool = repository.findById(poolId).get();
        // The test expects the recorded pool to be FAILED while its instance is NORMAL.
        assertEquals(LBLifecycleState.FAILED, pool.state);
        LBObjectEntity instance = repository.findById(pool.parentId).get();
        assertEquals(LBLifecycleState.NORMAL, instance.state);
        assertEquals(applied.id, instance.parentId);
        assertEquals("recorded", instance.stateSet.get("name").asText());

        // Deleting the service's metadata removes every stored object of this app, including what
        // update added.
        lbManager.deleteMeta(applied.id);
        assertTrue(repository.findAll().stream().noneMatch(e -> APP.equals(e.appName)));
        assertTrue(repository.findById(applied.id).isEmpty());
    }

    private static JsonNode json(Map<String, String> states) {
        // Turns the string map into a JSON object for the statements' info fields.
        return MAPPER.valueToTree(states);
    }
}
