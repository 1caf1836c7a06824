package com.veldevel.ocp.service.iam.ratelimit.enums;

/** What asked for the rate limit rules to be reloaded. */
public enum RateLimitRefreshSource {
    STARTUP, CONFIG_CHANGED, SCHEDULE
}
