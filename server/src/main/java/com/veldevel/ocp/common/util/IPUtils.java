package com.veldevel.ocp.common.util;

public final class IPUtils {

    private IPUtils() {}

    public static boolean isIPV6(String host) {
        return host != null && host.indexOf(':') >= 0;
    }

    /**
     * Splits "ip:port", "[ipv6]:port" or a bare address into {ip, port}; the port element is absent for a bare
     * address.
     */
    public static String[] splitAddress(String address) {
        if (address == null) {
            return new String[0];
        }
        String a = address.trim();
        if (a.startsWith("[")) {
            int end = a.indexOf(']');
            String ip = a.substring(1, end);
            if (end + 1 < a.length() && a.charAt(end + 1) == ':') {
                return new String[] {ip, a.substring(end + 2)};
            }
            return new String[] {ip};
        }
        int first = a.indexOf(':');
        if (first >= 0 && first == a.lastIndexOf(':')) {
            return new String[] {a.substring(0, first), a.substring(first + 1)};
        }
        return new String[] {a};
    }
}
