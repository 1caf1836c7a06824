/*
 * Declares one diagnostic call that tries to connect to a host by id and reports the outcome as a
 * HostConnectResult.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.model.HostConnectResult;

public interface HostDiagnoseService {

    HostConnectResult tryConnect(Long hostId);
}
