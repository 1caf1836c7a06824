package com.veldevel.ocp.selfcure.common;

import org.slf4j.helpers.MessageFormatter;

public class OperationException extends Exception {

    public OperationException(String message) {
        super(message);
    }

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Message built from an slf4j-style pattern: each "{}" takes the next argument, a Throwable
     * included (as its toString). A Throwable last argument also becomes the cause.
     */
    public static OperationException of(String format, Object... args) {
        Object last = args == null || args.length == 0 ? null : args[args.length - 1];
        return new OperationException(MessageFormatter.basicArrayFormat(format, args),
                last instanceof Throwable ? (Throwable) last : null);
    }
}
