/*
 * Reports per-tenant session counts for one cluster. It asks the cluster's system operator for
 * session tallies keyed by tenant name, then walks the cluster's tenants from the metadb and
 * builds one count record for each. A tenant missing from the tally still appears, with zero
 * sessions.
 */
package com.veldevel.ocp.obops.tenant.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantSessionService;
import com.veldevel.ocp.obops.tenant.model.TenantSessionCount;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantSession;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantSessionServiceImpl implements TenantSessionService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public List<TenantSessionCount> countSession(ObClusterEntity cluster) {
        // Collapses the operator's rows into a map keyed by tenant name. If two rows share a name,
        // the merge function keeps the first, so a duplicate name does not throw as a plain toMap
        // would.
        Map<String, TenantSession> sessions = systemObOperatorFactory.createObOperator(cluster.getId()).tenant()
                .countSessions().stream()
                .collect(Collectors.toMap(TenantSession::getTenantName, Function.identity(), (a, b) -> a));
        List<TenantSessionCount> result = new ArrayList<>();
        for (ObTenantEntity tenant : cluster.getTenants()) {
            // A tenant with no tally row gets null here, which the builder below turns into 0 for
            // both counts. For example, a tenant with no connections reports 0 and 0.
            TenantSession session = sessions.get(tenant.getName());
            result.add(TenantSessionCount.builder()
                    .obTenantId(tenant.getObTenantId())
                    .tenantId(tenant.getId())
                    .tenantName(tenant.getName())
                    .sessionCount(session == null ? 0L : session.getSessionCount())
                    .activeSessionCount(session == null ? 0L : session.getActiveSessionCount())
                    .build());
        }
        return result;
    }
}
