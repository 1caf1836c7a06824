/*
 * Declares proxyro password reads and writes, keyed either by OBProxy cluster name or by cluster
 * and tenant name, plus listing of ODP parameters and proxy memory records.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.model.odp.OdpParameter;
import com.veldevel.ocp.core.model.odp.ProxyMemory;

import java.util.List;

public interface OdpPasswordOperator {
    int updateProxyroPassword(String obproxyClusterName, String encryptProxyroPassword);

    int updateProxyroPassword(String clusterName, String tenantName, String proxyroPassword);

    String getProxyroPassword(String clusterName, String tenantName);

    boolean hasProxyroPassword(String clusterName, String tenantName);

    boolean hasClusterPassword(String obproxyClusterName);

    List<OdpParameter> listOdpParameters();

    List<ProxyMemory> listProxyMemories();

}
