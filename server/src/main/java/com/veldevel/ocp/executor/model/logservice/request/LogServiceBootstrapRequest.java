/*
 * Asks to bootstrap a log service with an object store URL and a list of node specs, each giving a
 * region, a zone and a server address.
 */
package com.veldevel.ocp.executor.model.logservice.request;

import com.veldevel.ocp.executor.model.logservice.LogServiceNodeSpec;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class LogServiceBootstrapRequest extends LogServiceBaseRequest {
    private String objectStoreUrl;
    private List<LogServiceNodeSpec> nodes;
}
