package com.veldevel.ocp.service.iam.ratelimit.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Who asks for what: the subject a rate limit applies to. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitContext {

    private String userName;
    private String method;
    private String path;
    private String clientIp;
}
