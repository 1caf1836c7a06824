package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.CommonAccess;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * Active only when ocp.env equals "oas", ignoring case.
 */
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class CommonApiAccessImpl implements CommonAccess {

    /**
     * Returns the argument unchanged, null included. No fallback value is substituted.
     */
    @Override
    public Long foundRowsOrElse(Long foundRows) {
        return foundRows;
    }

    /**
     * A fixed string is returned; no server is queried.
     */
    @Override
    public String getVersionComment() {
        return "OceanBase 2.2.74 (r20201224135407-c6cf96852a659bf43a7ef859d9dc2d3dbcf59625) (Built Dec 24 2020 14:24:17)";
    }
}
