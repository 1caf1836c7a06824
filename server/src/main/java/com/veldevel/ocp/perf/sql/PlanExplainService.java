/*
 * getObExplainEntity turns the optional start and end times into microseconds, splits the plan uid
 * and picks one of two PlanExplainAccess queries by how many parts the uid has. toLong turns the
 * numeric parts into IDs.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.data.access.sql.PlanExplainAccess;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlan;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryExplainByPlanUnionHash;
import com.veldevel.ocp.perf.sql.param.QueryObPlanExplainParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Physical plan explains, in operator order, read through PlanExplainAccess (the monitordb, or the data
 * platform with ocp.env=oas).
 */
@Service
public class PlanExplainService {

    @Autowired
    private PlanExplainAccess<? extends PlanPhysicalExplainEntity> planExplainAccess;

    /**
     * The uid names the plan as "serverId-planId-firstLoadTime" (PlanUid) or
     * "serverId-dbId-sqlId-planUnionHash" (PlanUnionHashUid).
     */
    public List<? extends PlanPhysicalExplainEntity> getObExplainEntity(QueryObPlanExplainParam param) {
        // A missing time is passed on as null rather than converted, so each bound can be left
        // open on its own.
        Long startTimeUs = param.getStartTime() == null ? null : TimeUtils.toUs(param.getStartTime());
        Long endTimeUs = param.getEndTime() == null ? null : TimeUtils.toUs(param.getEndTime());
        // Limit 4 yields at most four parts, so any '-' after the third separator stays in the
        // last part. For example, "12-34-1700" gives three parts, and "12-5-ABC-9f-1" gives 12, 5,
        // ABC and "9f-1".
        String[] uid = param.getUid().split("-", 4);
        // Exactly three parts is the PlanUid form: server ID, plan ID and first load time, each
        // parsed with toLong.
        if (uid.length == 3) {
            return planExplainAccess.queryByPlan(QueryExplainByPlan.builder()
                    .obClusterId(param.getObClusterId())
                    .clusterName(param.getClusterName())
                    .obTenantId(param.getObTenantId())
                    .obServerId(toLong(uid[0]))
                    .planId(toLong(uid[1]))
                    .firstLoadTimeUs(toLong(uid[2]))
                    .startTimeUs(startTimeUs)
                    .endTimeUs(endTimeUs)
                    .build());
        }
        // Any count other than three comes here. With four parts the third is kept as the SQL ID
        // string and the fourth as the plan union hash string. Fewer parts make indexing or number
        // parsing throw.
        return planExplainAccess.queryByPlanUnionHash(QueryExplainByPlanUnionHash.builder()
                .obClusterId(param.getObClusterId())
                .clusterName(param.getClusterName())
                .obTenantId(param.getObTenantId())
                .obServerId(toLong(uid[0]))
                .obDbId(toLong(uid[1]))
                .sqlId(uid[2])
                .planUnionHash(uid[3])
                .startTimeUs(startTimeUs)
                .endTimeUs(endTimeUs)
                .build());
    }

    private static Long toLong(String s) {
        // The literal text "null" becomes a null ID. Any other non-numeric text, including an
        // empty part, makes Long.valueOf throw NumberFormatException. The SQL ID and hash parts
        // skip this method, so "null" stays literal there.
        return "null".equals(s) ? null : Long.valueOf(s);
    }
}
