/*
 * Wraps a list of wait events in a schema-required field named topEvents.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class TopEvent {

    @Schema(required = true, description = "top event 信息")
    private List<WaitEvent> topEvents;
}
