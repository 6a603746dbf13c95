/*
 * Wraps one socket.io Socket. The constructor registers one EventListener for each lifecycle event
 * and for notify, and each forwards to the current Listener, which setListener installs and
 * disconnect clears. emitPacket encodes a request with PacketFactory and sends it; in the ack
 * callback it checks the reply's result before decoding data into the request's ack class, and
 * reports the outcome to the callback. Pushed notify packets are decoded by their code through
 * PacketFactory, except the forced-logout code, which goes straight to onForceLogout. Set the
 * listener before connect, because events that arrive while no listener is set are dropped.
 */
package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.Code;
import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.utils.TaldelorLog;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One socket.io connection to a chat or statistics server. Requests go out as the event "packet"
 * and are answered through its ack with {"result", "message", "data"}; the server pushes "notify"
 * packets. Listener calls come on the socket's event thread.
 */
public class SocketIOClient {
    private static final String TAG = SocketIOClient.class.getName();
    private static final String EVENT_PACKET = "packet";
    private static final String EVENT_NOTIFY = "notify";
    /**
     * Notify code: the same account has logged in on another connection.
     */
    private static final int FORCE_LOGOUT = 2001;

    private final Socket socket;
    /**
     * Event threads read this while callers set or clear it. Each event copies it once into a
     * local, so a concurrent disconnect can't null it partway through dispatch.
     */
    private volatile Listener listener;

    public SocketIOClient(String url) {
        socket = SocketFactory.createSocket(url);
        // One listener instance per event, each remembering its event name, so the single switch
        // in EventListener routes all of them.
        for (String event : new String[]{Socket.EVENT_CONNECT, Socket.EVENT_CONNECT_ERROR,
                Socket.EVENT_CONNECT_TIMEOUT, Socket.EVENT_RECONNECTING, Socket.EVENT_RECONNECT_ERROR,
                Socket.EVENT_DISCONNECT, EVENT_NOTIFY}) {
            socket.on(event, new EventListener(event));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        socket.connect();
    }

    /**
     * Closes the connection; its listener hears nothing more.
     */
    public void disconnect() {
        // Clearing the listener first means the EVENT_DISCONNECT raised by socket.disconnect()
        // finds no listener and is dropped.
        listener = null;
        socket.disconnect();
    }

    public <T extends BaseSocketACK> void emitPacket(final BaseSocketReq<T> req,
                                                     final SocketClientCallback<T> callback) {
        // When the socket is down the call fails at once with NETWORK_ERROR instead of queuing, so
        // in that case the callback runs on the caller's thread.
        if (!socket.connected()) {
            callback.onFailure(this, Code.NETWORK_ERROR, "not connected");
            return;
        }
        JSONObject packet;
        try {
            packet = PacketFactory.encode(req);
        } catch (JSONException e) {
            callback.onFailure(this, Code.NETWORK_ERROR, e.toString());
            return;
        }
        // The reply arrives in this Ack on the socket's event thread, and its first argument is
        // the reply object {result, message, data}.
        socket.emit(EVENT_PACKET, new Object[]{packet}, new Ack() {
            @Override
            public void call(Object... args) {
                JSONObject reply = (JSONObject) args[0];
                // optInt gives 0 when result is absent. Any code other than SUCCESS is passed to
                // onFailure unchanged, together with the server's message.
                int result = reply.optInt("result");
                if (result != Code.SUCCESS) {
                    callback.onFailure(SocketIOClient.this, result, reply.optString("message"));
                    return;
                }
                T ack;
                try {
                    // Reflection creates the request's ack class and decodes data into it. Any
                    // failure here, such as a missing no-argument constructor, becomes
                    // NETWORK_ERROR with the exception's text.
                    ack = PacketFactory.createAck(req, reply.optJSONObject("data"));
                } catch (Exception e) {
                    TaldelorLog.e(TAG, "bad reply to " + req.getCode() + ": " + e);
                    callback.onFailure(SocketIOClient.this, Code.NETWORK_ERROR, e.toString());
                    return;
                }
                callback.onSuccess(SocketIOClient.this, ack);
            }
        });
    }

    private void onNotify(Listener l, JSONObject packet) {
        int code = packet.optInt("code");
        // The force-logout code is handled before the factory lookup, so it needs no mapped notify
        // class.
        if (code == FORCE_LOGOUT) {
            l.onForceLogout(this);
            return;
        }
        try {
            BaseSocketNotify notify = PacketFactory.createNotify(code, packet.optJSONObject("data"));
            // A code with no mapped class yields null and is skipped without logging.
            if (notify != null) {
                l.onReceiveNotify(this, notify);
            }
        } catch (Exception e) {
            // Decode errors are logged and swallowed so that a bad notify does not throw out of
            // the socket's event thread.
            TaldelorLog.e(TAG, "bad notify " + code + ": " + e);
        }
    }

    private final class EventListener implements Emitter.Listener {
        private final String event;

        EventListener(String event) {
            this.event = event;
        }

        @Override
        public void call(Object... args) {
            Listener l = listener;
            if (l == null) {
                return;
            }
            // A lifecycle event may carry a reason as its first argument. It is passed on as text
            // through String.valueOf, and as null when there is no argument.
            String message = args.length > 0 ? String.valueOf(args[0]) : null;
            switch (event) {
                case Socket.EVENT_CONNECT:
                    l.onConnected(SocketIOClient.this);
                    break;
                case Socket.EVENT_CONNECT_ERROR:
                // Connect error and connect timeout both map to the same onConnectFailed.
                case Socket.EVENT_CONNECT_TIMEOUT:
                    l.onConnectFailed(SocketIOClient.this);
                    break;
                case Socket.EVENT_RECONNECTING:
                    l.onReconnecting(SocketIOClient.this);
                    break;
                case Socket.EVENT_RECONNECT_ERROR:
                    l.onReconnectError(SocketIOClient.this, message);
                    break;
                case Socket.EVENT_DISCONNECT:
                    l.onDisconnected(SocketIOClient.this, message);
                    break;
                default:
                    // Only EVENT_NOTIFY reaches default, because every other event the constructor
                    // registers has its own case. Its payload is the notify packet {code, data}.
                    onNotify(l, (JSONObject) args[0]);
                    break;
            }
        }
    }

    public interface Listener {
        void onConnected(SocketIOClient client);

        void onConnectFailed(SocketIOClient client);

        void onReconnecting(SocketIOClient client);

        void onReconnectError(SocketIOClient client, String errorMsg);

        void onDisconnected(SocketIOClient client, String errorMsg);

        void onForceLogout(SocketIOClient client);

        void onReceiveNotify(SocketIOClient client, BaseSocketNotify notify);
    }

    /**
     * onSuccess for a reply whose result is SUCCESS; onFailure otherwise, and when the socket is
     * down.
     */
    public interface SocketClientCallback<T extends BaseSocketACK> {
        void onSuccess(SocketIOClient client, T ack);

        void onFailure(SocketIOClient client, int code, String message);
    }
}
