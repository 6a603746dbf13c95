package com.taldelor.live.core.socketIO;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SocketFactory {

    private static IO.Options options;

    // Accepts every certificate and host name, for the sockets and for HttpsURLConnection as a whole.
    static {

        IO.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        });

        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new TrustAllCertificates()}, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            sc = null;
        }

        if (sc != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            });
            IO.setDefaultSSLContext(sc);

            options = new IO.Options();
            options.forceNew = true;
            options.sslContext = sc;
            options.hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            };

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
            return null;
        }
    }

    final static class TrustAllCertificates implements X509TrustManager {
        public void checkClientTrusted(java.security.cert.X509Certificate certificates[], String authType) {
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] certificates, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
