/*
 * Static helper that turns a cluster's root server JSON into RootServer records. RootServerInfoV2
 * parses the JSON. Each address entry is then split into IP and port, and its SQL port and role
 * are copied across.
 */
package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;
import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;
import com.veldevel.ocp.core.model.ob.RootServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Conversions of cluster records.
 */
public final class ClusterModelMapper {

    /**
     * The private constructor blocks instantiation, since the class offers only static methods.
     */
    private ClusterModelMapper() {}

    /**
     * The root servers of a cluster's root server JSON (its RsList, "address" as ip:port). Blank JSON gives
     * an empty list.
     */
    public static List<RootServer> toRootSeverList(String rootserverJson) {
        List<RootServer> result = new ArrayList<>();
        if (StringUtils.isBlank(rootserverJson)) {
            return result;
        }
        for (RootServerInfoV2.RootServerAddress address : RootServerInfoV2.fromRootserverJson(rootserverJson)
                .getRsList()) {
            String ip = address.getAddress();
            Integer port = null;
            int idx = ip == null ? -1 : ip.lastIndexOf(':');
            if (idx > 0) {
                // A non-numeric tail makes Integer.valueOf throw NumberFormatException, which
                // aborts the conversion of the whole list.
                port = Integer.valueOf(ip.substring(idx + 1));
                ip = ip.substring(0, idx);
            }
            // A blank role becomes null instead of being passed to RootServerRole.fromValue.
            result.add(RootServer.builder()
                    .svrIp(ip)
                    .svrPort(port)
                    .sqlPort(address.getSqlPort())
                    .role(StringUtils.isBlank(address.getRole()) ? null : RootServerRole.fromValue(address.getRole()))
                    .build());
        }
        return result;
    }
}
