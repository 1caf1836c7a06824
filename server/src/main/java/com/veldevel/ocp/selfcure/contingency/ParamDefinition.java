/*
 * Describes one typed custom parameter of a plan, with a default value and optional bounds kept as
 * strings. Definitions come from the plan's "customParams" meta list, and each map is converted
 * into this class through JSON. A value is checked by validate, which compares it with the bounds
 * through the nested Type, and parseString converts it to a Long, a Double or the unchanged
 * String.
 */
package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.utils.JsonUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class ParamDefinition {
    private String name;
    private String nameI18n;
    private Type type;
    private String defaultValue;
    private String min;
    private String max;

    /*
     * Parse String value to object according to param type
     */
    public Object parseString(String strValue) {
        return type.parseString(strValue);
    }

    public static ParamDefinition fromMap(Map<String, Object> map) {
        // Serialises the map and reads it back, so the map keys must match this class's property
        // names.
        return JsonUtil.fromJson(JsonUtil.toJson(map), ParamDefinition.class);
    }

    public static List<ParamDefinition> fromPlanDefinition(PlanDefinition planDefinition) {
        // A plan with no meta or no such key gives an empty list; each element is cast to a map
        // without a check.
        List<Object> customParams = planDefinition.getMetaValue("customParams", Collections.emptyList());
        return customParams.stream()
            .map(jsonObj -> fromMap((Map<String, Object>) jsonObj))
            .collect(Collectors.toList());
    }

    public boolean validate(String value) {
        if (type == null) {
            return false;
        }
        // Strings skip the bound checks because Type.compare throws for STRING.
        if (type == Type.STRING) {
            return true;
        }
        // Bounds are inclusive: with INT min "1" and max "10", "10" passes and "11" fails; a
        // non-numeric value throws NumberFormatException instead of returning false.
        if (min != null && type.compare(value, min) < 0) {
            return false;
        }
        if (max != null && type.compare(value, max) > 0) {
            return false;
        }
        return true;
    }

    public enum Type {
        INT, FLOAT, STRING;

        public Object parseString(String strValue) {
            switch (this) {
                case INT:
                    return Long.parseLong(strValue);
                case FLOAT:
                    return Double.parseDouble(strValue);
                case STRING:
                    return strValue;
                default:
                    throw new IllegalStateException("invalid Type value");
            }
        }

        /**
         * Compares the parsed numbers, so as INT "9" sorts before "10", unlike plain string order.
         */
        public int compare(String a, String b) {
            switch (this) {
                case INT:
                    return Long.compare(Long.parseLong(a), Long.parseLong(b));
                case FLOAT:
                    return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
                case STRING:
                default:
                    throw new IllegalStateException("invalid Type value");
            }
        }
    }
}
