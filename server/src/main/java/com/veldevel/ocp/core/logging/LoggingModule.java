/*
 * Wraps an SLF4J logger named ocp.module.<name> and prefixes each info, warn or error line with
 * the module number in brackets.
 */
package com.veldevel.ocp.core.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logger of a numbered module; each line is prefixed with [module-num].
 */
public final class LoggingModule {

    private final int num;
    private final String name;
    private final Logger logger;

    public LoggingModule(int num, String name) {
        this.num = num;
        this.name = name;
        // The logger is keyed by name alone, so two modules with the same name share one logger.
        this.logger = LoggerFactory.getLogger("ocp.module." + name);
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public void info(String format, Object... args) {
        // The prefix is joined to the format string, so {} placeholders still bind to args, and
        // SLF4J logs a trailing Throwable argument with its stack trace.
        logger.info("[" + num + "] " + format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn("[" + num + "] " + format, args);
    }

    public void error(String format, Object... args) {
        logger.error("[" + num + "] " + format, args);
    }
}
