/*
 * Provides no error code catalogue: the full listing is null, and a name lookup returns null for
 * any code, including null.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.alarm.OcpObErrorCodeService;
import com.veldevel.ocp.alarm.model.OcpObErrorCode;

import java.util.List;

public class EmptyOcpObErrorCodeServiceImpl implements OcpObErrorCodeService {
    @Override
    public List<OcpObErrorCode> listAllObErrorCode() {
        return null;
    }

    @Override
    public String getObErrorNameByCode(String code) {
        return null;
    }
}
