/*
 * Holds the allow or deny outcome of one acquire call, together with a rule string.
 */
package com.veldevel.ocp.service.iam.ratelimit.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether a request may pass. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitResult {

    private boolean allowed;
    private String rule;
}
