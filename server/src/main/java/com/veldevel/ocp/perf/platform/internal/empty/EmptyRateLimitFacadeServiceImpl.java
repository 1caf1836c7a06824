/*
 * Disables rate limiting: the injected limiter is discarded, refresh does nothing, and both the
 * leader address and the acquire result are null.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.service.facade.RateLimitFacadeService;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitService;

public class EmptyRateLimitFacadeServiceImpl implements RateLimitFacadeService {
    @Override
    public void setRateLimitService(RateLimitService rateLimitService) {

    }

    @Override
    public String getLeaderAddress() {
        return null;
    }

    @Override
    public RateLimitResult acquire(RateLimitContext context) {
        // A null RateLimitResult for every context, so no request is granted or denied through a
        // result object.
        return null;
    }

    @Override
    public void refresh(RateLimitRefreshSource source) {

    }
}
