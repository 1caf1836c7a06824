package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceStatus;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ArbitrationService {

    /**
     * Arbitration services by id, filtered by any of address (substring), version, status and group name that
     * is given.
     */
    Page<ArbitrationServiceInfo> listArbitrationServices(String address, String version,
            ArbitrationServiceStatus status, String groupName, Pageable pageable);
}
