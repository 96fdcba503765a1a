package com.rallavex.tse.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IpUtils {

    private IpUtils() {
    }

    /** The system property tse.ip when set, else the address of the local host. */
    public static String getLocalAddress() {
        String ip = System.getProperty("tse.ip");
        if (ip != null && !ip.isEmpty()) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
