/*
 * STAND-IN for the live service's socket.io servers (chat, and the statistics server that the
 * player logs in to), part of LiveService. A client emits "packet" {code, data} and is answered
 * through the ack with {result, message, data}; the server pushes "notify" {code, data}.
 * Codes: 1001 login, 1002 send message, 1003 member count, 2001 forced out, 2002 message,
 * 2009 live status.
 */
package livestub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SocketService {
    private static final int LOGIN = 1001, SEND_MESSAGE = 1002, COUNT = 1003;
    private static final int FORCE_LOGOUT = 2001, MESSAGE = 2002, LIVE_STATUS = 2009;

    private final LiveService service;
    /** The chat server forces out an account's earlier connection when it logs in again. */
    private final boolean singleLogin;
    private SocketIOServer server;
    private final int port;
    private final Map<UUID, Member> members = new ConcurrentHashMap<>();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile boolean dropOnNextPacket;

    private static final class Member {
        SocketIOClient client;
        LiveService.Grant grant;
    }

    SocketService(LiveService service, boolean singleLogin) throws IOException {
        this.service = service;
        this.singleLogin = singleLogin;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        start();
    }

    private synchronized void start() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("packet", Map.class, (client, packet, ack) -> onPacket(client, packet, ack));
        server.addDisconnectListener(client -> members.remove(client.getSessionId()));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    synchronized void stop() {
        server.stop();
    }

    /** Stops, dropping every connection, and starts again on the same port. */
    public void restart() {
        stop();
        members.clear();
        start();
    }

    /** The next packet that any client sends is not answered: its connection is dropped. */
    public void dropOnNextPacket() {
        dropOnNextPacket = true;
    }

    /** How many live status packets were answered. */
    public int statusRequests() {
        return statusRequests.get();
    }

    @SuppressWarnings("unchecked")
    private void onPacket(SocketIOClient client, Map<String, Object> packet, AckRequest ack) {
        if (dropOnNextPacket) {
            dropOnNextPacket = false;
            client.disconnect();
            return;
        }
        int code = ((Number) packet.get("code")).intValue();
        Object body = packet.get("data");
        Map<String, Object> data = body instanceof Map ? (Map<String, Object>) body : LiveService.map();
        if (code == LOGIN) {
            login(client, LiveService.text(data, "token"), ack);
            return;
        }
        Member me = members.get(client.getSessionId());
        if (me == null || me.grant.room == null) {
            ack.sendAckData(reply(401, "not logged in to a room", LiveService.map()));
            return;
        }
        switch (code) {
            case SEND_MESSAGE:
                send(me, data);
                ack.sendAckData(reply(200, "", LiveService.map()));
                break;
            case COUNT:
                ack.sendAckData(reply(200, "", LiveService.map("count", roomMembers(me.grant.room))));
                break;
            case LIVE_STATUS:
                statusRequests.incrementAndGet();
                int status = service.recordingStatus(me.grant.room);
                ack.sendAckData(reply(200, "", LiveService.map("status", status)));
                break;
            default:
                ack.sendAckData(reply(404, "unknown packet " + code, LiveService.map()));
                break;
        }
    }

    private void login(SocketIOClient client, String token, AckRequest ack) {
        LiveService.Grant grant = service.grant(token);
        if (grant == null) {
            ack.sendAckData(reply(401, "invalid token", LiveService.map()));
            return;
        }
        if (singleLogin) {
            for (Member other : members.values()) {
                if (other.grant.account.equals(grant.account) && other.client != client) {
                    members.remove(other.client.getSessionId());
                    other.client.sendEvent("notify", LiveService.map("code", FORCE_LOGOUT, "data", LiveService.map()));
                }
            }
        }
        Member me = new Member();
        me.client = client;
        me.grant = grant;
        members.put(client.getSessionId(), me);
        ack.sendAckData(reply(200, "", LiveService.map("account", grant.account, "nickname", grant.nickname)));
    }

    /** Passes the message to the room's other members, or only to recvId where it names one. */
    private void send(Member me, Map<String, Object> data) {
        String recvId = LiveService.text(data, "recvId");
        Map<String, Object> message = LiveService.map("type", data.get("type"),
                "text", LiveService.text(data, "text"), "extra", LiveService.text(data, "extra"),
                "sendId", me.grant.account, "sendName", me.grant.nickname);
        for (Member other : members.values()) {
            if (other != me && other.grant.room == me.grant.room
                    && (recvId.isEmpty() || recvId.equals(other.grant.account))) {
                other.client.sendEvent("notify", LiveService.map("code", MESSAGE, "data", message));
            }
        }
    }

    private int roomMembers(LiveService.Room room) {
        int count = 0;
        for (Member member : members.values()) {
            if (member.grant.room == room) {
                count++;
            }
        }
        return count;
    }

    private static Map<String, Object> reply(int result, String message, Map<String, Object> data) {
        return LiveService.map("result", result, "message", message, "data", data);
    }
}
