/*
 * Holds client-side load-balance settings that Jackson reads and writes under upper-case keys such
 * as OBLB and ADDRESS_LIST. Field initializers supply defaults: load balancing ON, ROTATION as the
 * group strategy, RANDOM within each address group, tcp as each address protocol, and connect data
 * with a preset service name. The retry-all-downs, blacklist and address-list fields start null
 * until set.
 */
package com.veldevel.ocp.obproxyops.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class LoadBalanceInfo {

    /**
     * Kept as a plain string rather than a boolean, so the default is serialized as the text ON.
     */
    @JsonProperty("OBLB")
    private String loadBalance = "ON";
    @JsonProperty("OBLB_RETRY_ALL_DOWNS")
    private Integer retryAllDowns;
    @JsonProperty("OBLB_GROUP_STRATEGY")
    private LoadBalanceGroupStrategy loadBalanceGroupStrategy = LoadBalanceGroupStrategy.ROTATION;
    @JsonProperty("OBLB_BLACKLIST")
    private BlacklistInfo blacklist;
    @JsonProperty("ADDRESS_LIST")
    private List<AddressGroupInfo> addressGroupList;
    @JsonProperty("CONNECT_DATA")
    private ConnectData connectData = new ConnectData();

    @Data
    public static class BlacklistInfo {

        @JsonProperty("REMOVE_STRATEGY")
        private RemoveStrategy removeStrategy;
        @JsonProperty("APPEND_STRATEGY")
        private AppendStrategy appendStrategy;

        @Data
        public static class RemoveStrategy {

            @JsonProperty("NAME")
            private Name name;
            @JsonProperty("TIMEOUT")
            private Long timeout;

            public enum Name {
                TIMEOUT
            }
        }

        @Data
        public static class AppendStrategy {

            @JsonProperty("NAME")
            private Name name;
            @JsonProperty("RETRYTIMES")
            private Integer retryTimes;
            @JsonProperty("DURATION")
            private Long duration;

            public enum Name {
                NORMAL,
                /**
                 * Serialized as RETRYDURATION, because Jackson uses the annotation's value as the
                 * constant's name; SERVER_AFFINITY below maps to SERVERAFFINITY the same way.
                 */
                @JsonProperty("RETRYDURATION")
                RETRY_DURATION
            }
        }
    }

    @Data
    public static class AddressGroupInfo {

        @JsonProperty("OBLB_STRATEGY")
        private LoadBalanceStrategy loadBalanceStrategy = LoadBalanceStrategy.RANDOM;
        @JsonProperty("ADDRESS")
        private List<AddressInfo> addressList;

        @Data
        public static class AddressInfo {

            @JsonProperty("PROTOCOL")
            private String protocol = "tcp";
            @JsonProperty("HOST")
            private String host;
            @JsonProperty("PORT")
            private Integer port;
            @JsonProperty("WEIGHT")
            private Integer weight;
        }
    }

    public enum LoadBalanceGroupStrategy {
        ROTATION
    }

    public enum LoadBalanceStrategy {
        RANDOM,
        ROTATION,
        @JsonProperty("SERVERAFFINITY")
        SERVER_AFFINITY
    }

    public static class ConnectData {
        @JsonProperty("SERVICE_NAME")
        private String serviceName = "OBDATABASE";
    }
}
