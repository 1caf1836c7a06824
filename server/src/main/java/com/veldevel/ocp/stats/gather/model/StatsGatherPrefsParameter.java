package com.veldevel.ocp.stats.gather.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One statistics preference of the prefs template (prefs/prefs_template.yaml): its code, as the
 * tenant's preference name in lower case, and a value.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class StatsGatherPrefsParameter implements Cloneable {

    private String code;

    private String defaultValue;

    @Override
    public StatsGatherPrefsParameter clone() {
        try {
            return (StatsGatherPrefsParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
