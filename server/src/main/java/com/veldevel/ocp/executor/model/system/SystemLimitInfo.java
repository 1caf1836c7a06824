/*
 * Pairs a user name and a limit option with that option's soft and hard values, both kept as text
 * in the nested LimitInfo holder.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemLimitInfo {
    private String userName;
    private String option;
    private LimitInfo limitInfo;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LimitInfo {
        private String softValue;
        private String hardValue;
    }
}
