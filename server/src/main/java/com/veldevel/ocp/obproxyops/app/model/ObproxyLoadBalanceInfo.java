/*
 * Models a load-balance configuration as Lombok data classes: optional retry and blacklist
 * settings, plus a list of address groups, each pairing one strategy with host, port and weight
 * entries. The Jakarta constraints mark required fields but only take effect when a validator
 * checks the object.
 */
package com.veldevel.ocp.obproxyops.app.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class ObproxyLoadBalanceInfo {

    private Integer retryAllDowns;
    private ObproxyLoadBalanceBlacklistInfo blacklist;
    /**
     * When validated, this rejects a null list or a list with no groups.
     */
    @NotEmpty
    private List<ObproxyLoadBalanceAddressGroupInfo> addressGroupList;

    @Data
    public static class ObproxyLoadBalanceBlacklistInfo {

        private ObproxyLoadBalanceRemoveStrategy removeStrategy;
        private ObproxyLoadBalanceAppendStrategy appendStrategy;

        /**
         * Builder needs the all-args constructor, and the no-args one still allows an empty
         * instance to be created and filled by setters.
         */
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @Data
        public static class ObproxyLoadBalanceRemoveStrategy {

            private Name name;
            private Long timeout;

            public enum Name {
                TIMEOUT
            }
        }

        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @Data
        public static class ObproxyLoadBalanceAppendStrategy {

            private Name name;
            private Integer retryTimes;
            private Long duration;

            public enum Name {
                NORMAL,
                RETRY_DURATION
            }
        }
    }

    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class ObproxyLoadBalanceAddressGroupInfo {

        @NotNull
        private LoadBalanceStrategy loadBalanceStrategy;
        @NotEmpty
        private List<ObproxyLoadBalanceAddressInfo> addressList;

        /**
         * True when addressList is null or has no elements, so callers need no separate null
         * check.
         */
        public boolean isEmpty() {
            return CollectionUtils.isEmpty(addressList);
        }

        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @Data
        public static class ObproxyLoadBalanceAddressInfo {

            @NotEmpty
            private String host;
            @NotNull
            private Integer port;
            /**
             * Lombok adds withWeight, which returns a new address with the same host and port and
             * only the weight replaced.
             */
            @With
            private Integer weight;
        }
    }

    public enum LoadBalanceStrategy {
        RANDOM,
        ROTATION,
        SERVER_AFFINITY
    }
}
