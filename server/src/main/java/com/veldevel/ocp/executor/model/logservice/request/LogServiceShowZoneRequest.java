/*
 * Asks to list log-service zones; it adds no fields, so its builder sets only the base ones.
 */
package com.veldevel.ocp.executor.model.logservice.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class LogServiceShowZoneRequest extends LogServiceBaseRequest {
}
