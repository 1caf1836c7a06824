package com.veldevel.ocp.perf.platform.internal;

import com.veldevel.ocp.perf.platform.internal.empty.EmptyClusterSystemEventServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyObParameterServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpAlarmServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpExporterServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpExporterStatusCheckService;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpMetricCollectServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpObErrorCodeServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOrganizationServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyRateLimitFacadeServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * With ocp.env=oas the cloud metadata, credentials and the empty platform services take the place of the
 * metadb-backed ones.
 */
@Configuration
@ConditionalOnProperty(name = "ocp.env", havingValue = "oas")
@Import({ClusterDaoManagerOnCloudImpl.class, TenantDaoManagerOnCloudImpl.class, CredentialServiceOnCloudImpl.class,
        EmptyOcpExporterServiceImpl.class, EmptyClusterSystemEventServiceImpl.class,
        EmptyOcpExporterStatusCheckService.class, EmptyObParameterServiceImpl.class,
        EmptyOcpMetricCollectServiceImpl.class, EmptyOrganizationServiceImpl.class,
        EmptyRateLimitFacadeServiceImpl.class, EmptyOcpAlarmServiceImpl.class, EmptyOcpObErrorCodeServiceImpl.class})
public class OasPlatformConfiguration {
}
