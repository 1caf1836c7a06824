package com.veldevel.ocp.core.security.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Helpers about the HTTP request the current thread serves, if any.
 */
public final class WebRequestUtils {

    private WebRequestUtils() {
    }

    /**
     * True when the current thread is serving a servlet request.
     */
    public static boolean isServletServerRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes;
    }

    /**
     * The address the client used to reach this server, as scheme://host[:port]. Forwarded
     * headers of a proxy in front take precedence over the local connector's values.
     */
    public static String getRequestAddress(HttpServletRequest request) {
        String scheme = firstHeaderValue(request, "X-Forwarded-Proto");
        if (scheme == null) {
            scheme = request.getScheme();
        }
        String host = firstHeaderValue(request, "X-Forwarded-Host");
        if (host == null) {
            host = request.getServerName();
            int port = request.getServerPort();
            boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80)
                    || ("https".equalsIgnoreCase(scheme) && port == 443);
            if (port > 0 && !defaultPort) {
                host = host + ":" + port;
            }
        }
        return scheme + "://" + host;
    }

    private static String firstHeaderValue(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        if (value == null || value.isBlank()) {
            return null;
        }
        int comma = value.indexOf(',');
        return (comma < 0 ? value : value.substring(0, comma)).trim();
    }
}
