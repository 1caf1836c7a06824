package com.veldevel.ocp.common.host;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** About the machine this program runs on. */
public final class HostUtils {

    /** System property (or environment variable OCP_HOST_IP) that sets this machine's address. */
    public static final String HOST_IP_PROPERTY = "ocp.host.ip";

    private HostUtils() {}

    /** The address other nodes reach this one by: the setting, else the local host's address. */
    public static String getLocalIp() {
        String ip = System.getProperty(HOST_IP_PROPERTY);
        if (ip == null || ip.isBlank()) {
            ip = System.getenv("OCP_HOST_IP");
        }
        if (ip != null && !ip.isBlank()) {
            return ip.trim();
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
