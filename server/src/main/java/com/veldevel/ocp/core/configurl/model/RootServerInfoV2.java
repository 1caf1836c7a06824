package com.veldevel.ocp.core.configurl.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The root server document an OB cluster reports to the config server and the config server hands
 * to clients: cluster name and id (also under the legacy ObRegion keys), type, report time in
 * microseconds and the root server lists. Keys this class does not know are kept and written
 * back unchanged.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RootServerInfoV2 {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Primary clusters first, then the latest report, then the lower cluster id.
     */
    private static final Comparator<RootServerInfoV2> ORDER = Comparator
            .comparing((RootServerInfoV2 info) -> info.getType() == ObClusterType.PRIMARY ? 0 : 1)
            .thenComparing(RootServerInfoV2::getTimestamp, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(RootServerInfoV2::getObClusterId, Comparator.nullsLast(Comparator.naturalOrder()));

    @JsonProperty("ObRegion")
    private String obRegion;

    @JsonProperty("ObRegionId")
    private Long obRegionId;

    @JsonProperty("ObCluster")
    private String obCluster;

    @JsonProperty("ObClusterId")
    private Long obClusterId;

    @JsonProperty("Type")
    private String typeValue;

    @JsonProperty("timestamp")
    private Long timestamp;

    @JsonProperty("RsList")
    private List<RootServerAddress> rsList = new ArrayList<>();

    @JsonProperty("ReadonlyRsList")
    private List<RootServerAddress> readonlyRsList = new ArrayList<>();

    /**
     * Region name to its IDC names, added on request by the root service lookup.
     */
    @JsonProperty("Region")
    private Map<String, Set<String>> region;

    @JsonIgnore
    private Map<String, Object> otherFields = new LinkedHashMap<>();

    public static RootServerInfoV2 fromRootserverJson(String rootserverJson) {
        try {
            return MAPPER.readValue(rootserverJson, RootServerInfoV2.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid root server json: " + e.getMessage(), e);
        }
    }

    public String toRootserverJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            throw new IllegalStateException("failed to write root server json", e);
        }
    }

    public static int compare(RootServerInfoV2 a, RootServerInfoV2 b) {
        return ORDER.compare(a, b);
    }

    /**
     * The cluster type, or null when the document has none. An unknown value fails.
     */
    @JsonIgnore
    public ObClusterType getType() {
        return typeValue == null || typeValue.isEmpty() ? null : ObClusterType.fromValue(typeValue);
    }

    @JsonIgnore
    public void setType(ObClusterType type) {
        this.typeValue = type == null ? null : type.toString();
    }

    @JsonAnySetter
    public void putOtherField(String key, Object value) {
        otherFields.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherFields() {
        return otherFields;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RootServerAddress {
        @JsonProperty("address")
        private String address;
        @JsonProperty("role")
        private String role;
        @JsonProperty("sql_port")
        private Integer sqlPort;
    }
}
