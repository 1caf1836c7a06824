/*
 * Static helpers that resolve a VPC id from optional inputs and check that given hosts all sit in
 * one VPC; service beans are fetched from the container on each call, not injected.
 */
package com.veldevel.ocp.compute.vpc.util;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class VpcHostUtils {

    /**
     * Precedence is id, then name, then the system default: (5, "x") returns 5 with no lookup, and
     * (null, null) returns SYSTEM_VPC_ID.
     */
    public static Long getVpcId(@Nullable Long vpcId, @Nullable String vpcName) {
        if (vpcId != null) {
            return vpcId;
        } else if (StringUtils.isNotEmpty(vpcName)) {
            VpcService vpcService = BeanUtils.getBean(VpcService.class);
            Vpc vpc = vpcService.nullSafeGetVpcByName(vpcName);
            return vpc.getId();
        } else {
            return OcpConstant.SYSTEM_VPC_ID;
        }
    }

    public static void validateHostsAllInVpc(Long vpcId, List<Long> hostIdList) {
        if (CollectionUtils.isEmpty(hostIdList)) {
            return;
        }
        HostService hostService = BeanUtils.getBean(HostService.class);
        List<Host> hosts = hostService.findHosts(hostIdList);
        // Keeps the inner IPs of hosts whose VPC differs, so the check can name every offending
        // host at once.
        List<String> outsideHostIps = hosts.stream().filter(host -> host.getVpcId() != vpcId.longValue())
                .map(Host::getInnerIpAddress)
                .collect(Collectors.toList());
        // The condition passed holds only when no host lies outside; the offending IPs and vpcId
        // go along as the error arguments.
        ExceptionUtils.unExpected(outsideHostIps.size() == 0,
                ErrorCodes.COMPUTE_VPC_HOSTS_NOT_IN_SPECIFIC_VPC, new Object[] {outsideHostIps, vpcId});
    }
}
