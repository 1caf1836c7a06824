/*
 * Start request with a withArguments flag and a LogServiceStartArguments object; both can be null,
 * and the base fields come through the super builder.
 */
package com.veldevel.ocp.executor.model.logservice.request;

import com.veldevel.ocp.executor.model.logservice.LogServiceStartArguments;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class LogServiceStartRequest extends LogServiceBaseRequest {
    private Boolean withArguments;
    private LogServiceStartArguments arguments;
}
