/*
 * Turns the two "maz" startup options into a MazConfig, or into null when "maz-enabled" is absent.
 * A value that does not parse as true gives a disabled config with no zones. Otherwise the JSON
 * settings are decoded into a map from zone name to property pairs, which MazInitializer and
 * MazPropertyManager later read.
 */
package com.veldevel.ocp.bootstrap.hooks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldevel.ocp.bootstrap.Params;
import com.veldevel.ocp.bootstrap.spi.ArgProvider;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MazArgProvider implements ArgProvider {

    public static final String optMazEnabled = "maz-enabled";
    public static final String optMazSettingsJson = "maz-settings-json";

    @Override
    public String name() {
        return "maz";
    }

    @Override
    public List<ArgDefinition> definitions() {
        return Arrays.asList(
            new ArgDefinition(optMazEnabled,
                "enable ocp multi available zone or not", true),
            new ArgDefinition(optMazSettingsJson,
                "settings for each available zone, in json format", true)
        );
    }

    static final Gson gson = new Gson();

    /**
     * Gson needs a TypeToken to keep the nested generic type; the JSON must be an object of zone
     * names to flat string objects, e.g. {"az1":{"ocp.site.url":"u"}} gives az1 ->
     * [("ocp.site.url","u")].
     */
    private static final Type jsonType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();

    @Override
    public Object parse(Args args) {
        // Null, not a disabled config, means the initializer leaves the stored multi-zone state as
        // it is.
        if (!args.contains(optMazEnabled)) {
            return null;
        }
        // Boolean.parseBoolean accepts only "true" in any case; "yes", "1" or a missing value all
        // disable.
        boolean enabled = Boolean.parseBoolean(args.get(optMazEnabled));
        if (!enabled) {
            return new MazConfig(false, Collections.emptyMap());
        }

        String json = args.get(optMazSettingsJson);
        Map<String, Map<String, String>> settings = gson.fromJson(json, jsonType);
        // Gson returns null for null or empty JSON, so an enabled run without settings still
        // enables with zero zones.
        if (settings == null) {
            settings = Collections.emptyMap();
        }

        Map<String, List<Params.PropertyPair>> azProperties = new HashMap<>();
        settings.forEach((azName, propertiesMap) -> {
            List<Params.PropertyPair> propertyPairs = propertiesMap.entrySet().stream()
                .map(entry -> new Params.PropertyPair(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
            azProperties.put(azName, propertyPairs);
        });
        return new MazConfig(true, azProperties);
    }

}
