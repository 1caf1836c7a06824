/*
 * Describes how the web login is offered: a WebLoginType plus SsoLoginInfo entries, each pairing a
 * display name with its login URL.
 */
package com.veldevel.ocp.security.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AuthInfo {

    private WebLoginType webLoginType;

    private List<SsoLoginInfo> ssoLoginInfoList;

    @Builder
    @Setter
    @Getter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SsoLoginInfo {
        private String name;
        private String loginUrl;
    }

}
