/*
 * Creates socket.io client sockets that share one option set, built once when the class loads. If
 * the TLS context cannot be created, the options stay null and every call to createSocket returns
 * null.
 */
package com.taldelor.live.core.socketIO;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

public class SocketFactory {

    private static IO.Options options;

    // The sockets use the platform's own certificate and host name checks.
    static {

        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            // Null arguments make init use the default key managers, trust managers and random
            // source.
            sc.init(null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            sc = null;
        }

        if (sc != null) {
            // This becomes the default for every socket IO creates, not only those made here.
            IO.setDefaultSSLContext(sc);

            options = new IO.Options();
            // forceNew gives each socket its own connection manager instead of sharing one per
            // host.
            options.forceNew = true;
            options.sslContext = sc;

            // WebSocket is tried first, with HTTP long polling as the fallback.
            options.transports = new String[]{"websocket","polling"};
        }
    }

    public static Socket createSocket(String url) {
        if (options == null) {
            return null;
        }
        try {
            return IO.socket(url, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A malformed URL also yields null, so callers must check the result.
            return null;
        }
    }
}
