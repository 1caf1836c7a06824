package com.veldevel.ocp.core.property;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the metadb config_properties table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PropertyMeta {

    private Long id;
    private String key;
    private String value;
    private String defaultValue;
    private String description;
    private boolean needRestart;
    private boolean multiAzone;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;

    /** The value in force: the set value, else the default. */
    public String getEffectiveValue() {
        return value != null ? value : defaultValue;
    }
}
