package com.veldevel.ocp.perf.platform.internal.access;

import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.DataPlatformHttpCaller;

/**
 * Base of the data-platform accessors: holds the HTTP caller built from the data-platform settings.
 */
public abstract class ApiAccess {

    protected DataPlatformHttpCaller httpCaller;

    protected void init(DataPlatformConfigs configs) {
        this.httpCaller = new DataPlatformHttpCaller(configs.getDataPlatformUsername(),
                configs.getDataPlatformPassword(), configs.getConnectTimeoutMs(), configs.getReadTimeoutMs());
    }
}
