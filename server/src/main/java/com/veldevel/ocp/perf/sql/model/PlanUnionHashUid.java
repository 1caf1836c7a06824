package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A plan identified by server, database, SQL id and plan union hash; toString is the stored uid
 * form "serverId-dbId-sqlId-planUnionHash".
 */
@Data
@AllArgsConstructor(staticName = "of")
public class PlanUnionHashUid {

    private Long obServerId;
    private Long obDbId;
    private String sqlId;
    private String planUnionHash;

    @Override
    public String toString() {
        return obServerId + "-" + obDbId + "-" + sqlId + "-" + planUnionHash;
    }
}
