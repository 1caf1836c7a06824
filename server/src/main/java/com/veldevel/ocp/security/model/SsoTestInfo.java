/*
 * A test login's id, name and URL, as a Lombok bean with a builder and both constructors.
 */
package com.veldevel.ocp.security.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SsoTestInfo {

    private String testLoginId;

    private String name;

    private String testLoginUrl;
}
