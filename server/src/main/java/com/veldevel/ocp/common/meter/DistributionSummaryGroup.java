/*
 * Hands out one Micrometer distribution summary per label value, registering it in the registry
 * the first time that value is seen and reusing it afterwards. A Builder collects the name,
 * description, base unit, service-level objectives and label names, and build binds it to a
 * registry. The group keeps the Builder itself and reads its settings whenever a new value is
 * registered. The time methods run a supplier and record its duration in milliseconds through
 * MeterUtils.
 */
package com.veldevel.ocp.common.meter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

/**
 * Distribution summaries of one name that differ by the value of one label, created on first use.
 */
public final class DistributionSummaryGroup {

    private final Builder builder;
    private final MeterRegistry registry;
    /**
     * Keyed by label value: computeIfAbsent on a ConcurrentHashMap registers at most one summary
     * per value, even when threads race on the first call. As with any ConcurrentHashMap, a null
     * key throws NullPointerException.
     */
    private final Map<String, DistributionSummary> summaries = new ConcurrentHashMap<>();

    private DistributionSummaryGroup(Builder builder, MeterRegistry registry) {
        this.builder = builder;
        this.registry = registry;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /** The summary for the label value. */
    public DistributionSummary get(String labelValue) {
        return summaries.computeIfAbsent(labelValue, v -> {
            DistributionSummary.Builder b = DistributionSummary.builder(builder.name)
                    .description(builder.description)
                    .baseUnit(builder.baseUnits)
                    .serviceLevelObjectives(builder.serviceLevelObjectives);
            // Only the first label name becomes a tag. With no label names the summaries carry no
            // tag, so every value registers the same name and tags.
            if (builder.labelNames.length > 0) {
                b.tag(builder.labelNames[0], v);
            }
            return b.register(registry);
        });
    }

    /** Runs the supplier and records its duration (ms) under the label value. */
    public <T> T time(String labelValue, Supplier<T> supplier) {
        return MeterUtils.time(get(labelValue), supplier);
    }

    /** Same as {@link #time(String, Supplier)} with the label value's string form (e.g. an enum name). */
    public <T> T time(Object labelValue, Supplier<T> supplier) {
        // String.valueOf turns null into the text "null", so a null here gets a summary labelled
        // "null" instead of the NullPointerException the String overload would raise.
        return time(String.valueOf(labelValue), supplier);
    }

    public static final class Builder {

        private final String name;
        private String description;
        private String baseUnits;
        private double[] serviceLevelObjectives = new double[0];
        private String[] labelNames = new String[0];

        private Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder baseUnits(String baseUnits) {
            this.baseUnits = baseUnits;
            return this;
        }

        public Builder serviceLevelObjectives(double... slos) {
            this.serviceLevelObjectives = slos;
            return this;
        }

        public Builder labelNames(String... labelNames) {
            this.labelNames = labelNames;
            return this;
        }

        public DistributionSummaryGroup build(MeterRegistry registry) {
            return new DistributionSummaryGroup(this, registry);
        }
    }
}
