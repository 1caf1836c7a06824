/*
 * Holds a schema-required list of wait events under topEvents, with accessors, equality and both
 * constructors generated by Lombok.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopWaitEvent {

    @Schema(required = true, description = "top event 信息")
    private List<WaitEvent> topEvents;
}
