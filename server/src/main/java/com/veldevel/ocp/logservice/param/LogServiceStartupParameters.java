/*
 * Holds startup parameters as a list of name/value entries and converts between that list and a
 * name-to-value map. The factories and merge always return new instances. Because merge goes
 * through toMap and fromMap, its result has one entry per name, in the hash map's iteration order
 * rather than the original list order.
 */
package com.veldevel.ocp.logservice.param;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class LogServiceStartupParameters extends ArrayList<LogServiceParameterParam> {

    public static LogServiceStartupParameters empty() {
        return new LogServiceStartupParameters();
    }

    public static LogServiceStartupParameters of(Collection<LogServiceParameterParam> params) {
        LogServiceStartupParameters result = new LogServiceStartupParameters();
        result.addAll(params);
        return result;
    }

    public static LogServiceStartupParameters of(LogServiceParameterParam... params) {
        LogServiceStartupParameters result = new LogServiceStartupParameters();
        result.addAll(Arrays.asList(params));
        return result;
    }

    public LogServiceStartupParameters merge(LogServiceStartupParameters other) {
        Map<String, String> map = this.toMap();
        for (LogServiceParameterParam p : other) {
            // When both sides hold a name, the value from other replaces this one's: a=1,b=2
            // merged with b=3 gives a=1,b=3.
            map.merge(p.getName(), p.getValue(), (v1, v2) -> v2);
        }
        return fromMap(map);
    }

    public static LogServiceStartupParameters fromMap(Map<String, String> map) {
        if (map == null) {
            return empty();
        }
        LogServiceStartupParameters startupParameters = new LogServiceStartupParameters();
        map.forEach((k, v) -> {
            LogServiceParameterParam parameter = new LogServiceParameterParam();
            parameter.setName(k);
            parameter.setValue(v);
            startupParameters.add(parameter);
        });
        return startupParameters;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = Maps.newHashMap();
        for (LogServiceParameterParam parameter : this) {
            // A name that appears more than once in this list keeps only its last value.
            map.put(parameter.getName(), parameter.getValue());
        }
        return map;
    }

    public String toContextString() {
        // Entries are joined as comma-separated name=value pairs, such as a=1,b=2. An empty list
        // yields an empty string.
        return stream().map(p -> String.format("%s=%s", p.getName(), p.getValue())).collect(Collectors.joining(","));
    }

}
