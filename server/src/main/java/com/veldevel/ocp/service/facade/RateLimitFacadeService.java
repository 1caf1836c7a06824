/*
 * Contract for checking API requests against rate limits, with a settable RateLimitService, a
 * leader address and reloading of rules.
 */
package com.veldevel.ocp.service.facade;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitService;

/**
 * Request rate limiting in front of the API.
 */
public interface RateLimitFacadeService {

    void setRateLimitService(RateLimitService rateLimitService);

    String getLeaderAddress();

    RateLimitResult acquire(RateLimitContext context);

    /**
     * The source tells what asked for the reload: startup, a configuration change or the schedule.
     */
    void refresh(RateLimitRefreshSource source);
}
