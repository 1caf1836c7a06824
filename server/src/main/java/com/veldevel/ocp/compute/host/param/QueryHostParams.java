/*
 * Holds the filters for a host query, filled through the Lombok builder, the all-args constructor
 * or setters. No field carries a validation constraint, so any filter that is not given stays
 * null.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryHostParams {

    private List<HostStatus> statusList;
    private String keyword;
    private List<HostServiceType> includedServiceTypes;
    private List<HostServiceType> excludedServiceTypes;
    private List<Long> idcIdList;
    private List<HostKind> kindList;
    private List<Long> tagIdList;
    private List<Long> hostTypeIdList;
    private List<Long> regionIdList;
    /**
     * These are plain strings, and this class does not fix their format.
     */
    private List<String> serviceTypeAndIdList;

}
