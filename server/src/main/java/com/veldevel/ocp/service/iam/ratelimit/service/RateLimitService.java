package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;

/** Applies the rate limit rules of this node. */
public interface RateLimitService {

    RateLimitResult acquire(RateLimitContext context);
}
