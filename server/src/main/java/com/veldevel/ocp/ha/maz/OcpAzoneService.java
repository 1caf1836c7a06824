/*
 * Declares the operations on OcpAzone records: listing every zone at once or by page, looking one
 * up by id, name or IDC id with an Optional result, listing parameter groups page by page, and two
 * write paths, one value for several zones or several parameters for one zone.
 */
package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.ha.maz.model.OcpAzoneParameterGroup;
import com.veldevel.ocp.ha.maz.request.AzoneParameterSetValuesRequest;
import com.veldevel.ocp.ha.maz.request.AzoneSetParametersRequest;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface OcpAzoneService {
    List<OcpAzone> listAllAzones();

    Page<OcpAzone> listAllAzones(Pageable pageable);

    Optional<OcpAzone> findAzoneById(Long id);

    Optional<OcpAzone> findAzoneByName(String name);

    Optional<OcpAzone> findAzoneByIdc(Long idcId);

    /**
     * The boolean is handed straight to the implementation alongside the page request, so every
     * caller must choose its value explicitly.
     */
    Page<OcpAzoneParameterGroup> listAzoneParameterGroups(Pageable pageable, boolean desensitization);

    void setParameterForAzones(AzoneParameterSetValuesRequest param);

    void setParametersOfAzone(Long id, AzoneSetParametersRequest request);
}
