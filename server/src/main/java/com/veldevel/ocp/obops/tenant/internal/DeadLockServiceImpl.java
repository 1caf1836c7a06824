/*
 * Fetches the deadlocks that a tenant's cluster has recorded, through a system-level operator
 * built for that cluster. Each record is copied field by field into the DeadLock model, in the
 * order the operator returns them.
 */
package com.veldevel.ocp.obops.tenant.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.DeadLockService;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeadLockServiceImpl implements DeadLockService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public List<DeadLock> listDeadlocks(ObClusterEntity cluster, ObTenantEntity tenant) {
        // The operator is picked by the cluster's metadb id, but the tenant is named to it by
        // obTenantId. Nothing is filtered, so an empty operator result gives an empty list.
        return systemObOperatorFactory.createObOperator(cluster.getId()).tenant()
                .listDeadlocks(tenant.getObTenantId()).stream()
                .map(d -> DeadLock.builder()
                        .eventId(d.getEventId())
                        .svrIp(d.getSvrIp())
                        .svrPort(d.getSvrPort())
                        .cycleIdx(d.getCycleIdx())
                        .cycleSize(d.getCycleSize())
                        .role(d.getRole())
                        .visitor(d.getVisitor())
                        .object(d.getObject())
                        .createTime(d.getCreateTime())
                        .build())
                .collect(Collectors.toList());
    }
}
