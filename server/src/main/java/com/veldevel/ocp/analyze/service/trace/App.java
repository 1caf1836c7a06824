/*
 * Classifies a span's source; Span.kind assigns every value except UNKNOWN.
 */
package com.veldevel.ocp.analyze.service.trace;

public enum App {

    UNKNOWN,
    CLIENT,
    OBPROXY,
    OBSERVER

}
