package com.veldevel.ocp.bootstrap.spi;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Declares command-line options ("--name=value" or "--name value") and turns them into a value that hooks
 * read back with Bootstrap.getExtraParams(name()). Implementations are found through
 * META-INF/services/com.veldevel.ocp.bootstrap.spi.ArgProvider.
 */
public interface ArgProvider {

    String name();

    List<ArgDefinition> definitions();

    /**
     * May return null, which is stored as it is.
     */
    Object parse(Args args);

    @Getter
    @AllArgsConstructor
    class ArgDefinition {

        private final String name;

        private final String description;

        /** Whether the option takes a value. */
        private final boolean hasArg;
    }

    /**
     * The options given on the command line, by name without the leading "--".
     */
    class Args {

        private final Map<String, String> values;

        public Args(Map<String, String> values) {
            this.values = values;
        }

        public boolean contains(String name) {
            return values.containsKey(name);
        }

        /**
         * The option's value; null when it was not given or given without a value.
         */
        public String get(String name) {
            return values.get(name);
        }
    }
}
