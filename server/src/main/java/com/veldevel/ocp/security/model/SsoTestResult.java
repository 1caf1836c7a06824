package com.veldevel.ocp.security.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a test login, kept under its testLoginId.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SsoTestResult {

    private Boolean success;

    private String username;

    private Map<String, Object> attributes;

    private String errorMessage;
}
