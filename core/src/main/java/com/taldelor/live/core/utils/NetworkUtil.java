package com.taldelor.live.core.utils;

import java.net.InetAddress;
import java.net.URI;

public class NetworkUtil {

    /**
     * Both fields are set together by getHostInfo.
     */
    public static class HostInfo {
        public String ip;
        public String canonicalName;
    }

    /**
     * The URL's host, or null for null or a URL that won't parse.
     */
    public static String getDomainFromUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            // getHost returns null for a URL with no host part, such as a relative one.
            return new URI(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks the name up; null when it can't be resolved.
     */
    public static HostInfo getHostInfo(String domain) {
        if (domain == null) {
            return null;
        }
        try {
            // A blocking DNS lookup. On Android it must not run on the main thread.
            InetAddress address = InetAddress.getByName(domain);
            HostInfo info = new HostInfo();
            info.ip = address.getHostAddress();
            // May do a reverse lookup, which can block further.
            info.canonicalName = address.getCanonicalHostName();
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
