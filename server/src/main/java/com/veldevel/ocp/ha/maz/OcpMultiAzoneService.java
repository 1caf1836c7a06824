/*
 * Declares the multi-zone state queries and the address lookups keyed by zone or host, including
 * the current zone, overview, monitor database properties and linking an IdcEntity to the current
 * zone.
 */
package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.ha.maz.model.OcpAzoneOverview;
import com.veldevel.ocp.ha.maz.model.OcpMultiAzoneState;

import java.util.Optional;

public interface OcpMultiAzoneService {

    boolean isConfigEnabled();

    boolean isRuntimeEnabled();

    /**
     * Positive and negated checks are declared as separate methods, so an implementation decides
     * how each pair stays consistent.
     */
    boolean isEnabled();

    boolean isConfigNotEnabled();

    boolean isRuntimeNotEnabled();

    boolean isNotEnabled();

    OcpMultiAzoneState state();

    OcpAzone currentAzone();

    OcpAzoneOverview overview();

    String getCurrentOcpAddress();

    /**
     * Takes an Optional rather than a nullable zone, so callers with no zone pass
     * Optional.empty().
     */
    String getConfigAddress(Optional<OcpAzone> ocpAzone);

    String getCurrentConfigAddress();

    PropertyManager.MonitorDbProperties getEffectiveMonitorDbProperties();

    Optional<OcpAzone> getOcpAzoneByHostId(Long hostId);

    String getEffectiveConfigAddressByHostId(Long hostId);

    String getSiteAddressByHostId(Long hostId);

    void makeCurrentAzoneIdcRelation(IdcEntity idc);

    String getCurrentAzoneName();
}
