/*
 * STAND-IN for the live service, not the real one. One small program on loopback ports that it
 * picks: the HTTP API (POST /liveApi/<api name>, for the route, web API and log hosts alike), a
 * socket.io chat server and a statistics server (SocketService), and stream nodes that play
 * each room's video (StreamEndpoint). Its state is in memory: the apps and rooms that its
 * starter registers, the tokens it issued, and what was written to it. Every answer is computed
 * from the request and that state.
 */
package livestub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class LiveService {
    private static final String PATH = "/liveApi/";
    /** Seconds a token lives; the SDK renews a token half an hour before it ends. */
    private static final int EXPIRES_IN = 7200;
    static final int NODES = 2;
    static final String[] QUALITIES = {"original", "high", "middle", "low"};
    private static final int[][] SIZES = {{1280, 720}, {960, 540}, {640, 360}, {320, 180}};

    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final SocketService chat;
    private final SocketService statistics;
    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final List<Map<String, Object>> logEvents = new ArrayList<>();

    static final class App {
        String appkey, secret, companyId;
        boolean bound;
    }

    static final class Room {
        App app;
        String id, hostPassword, viewerPassword;
        int recordingStatus;
        String publisherAccount = "";
        int nextNode;
        final StreamEndpoint[][] endpoints = new StreamEndpoint[NODES][QUALITIES.length];
        final List<long[]> recordingTimes = new ArrayList<>();
        final List<long[]> playRecords = new ArrayList<>();
    }

    /** What an issued token stands for: an app, or a user of one room. */
    static final class Grant {
        App app;
        Room room;
        String account, nickname;
    }

    private LiveService() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(PATH, this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "live-service-http");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        chat = new SocketService(this, true);
        statistics = new SocketService(this, false);
    }

    public static LiveService start() throws IOException {
        return new LiveService();
    }

    public void stop() {
        http.stop(0);
        chat.stop();
        statistics.stop();
        synchronized (this) {
            for (Room room : rooms.values()) {
                for (StreamEndpoint[] node : room.endpoints) {
                    for (StreamEndpoint endpoint : node) {
                        if (endpoint != null) {
                            endpoint.close();
                        }
                    }
                }
            }
        }
    }

    /** Base of every API URL: the route, log and web API settings all point here. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public synchronized void addApp(String appkey, String secret, String companyId, boolean bound) {
        App app = new App();
        app.appkey = appkey;
        app.secret = secret;
        app.companyId = companyId;
        app.bound = bound;
        apps.put(appkey, app);
    }

    /** A room of a registered app; recordingStatus 1 means it is live, 0 that it is off. */
    public synchronized void addRoom(String appkey, String roomId, String hostPassword,
                                     String viewerPassword, int recordingStatus) {
        Room room = new Room();
        room.app = apps.get(appkey);
        room.id = roomId;
        room.hostPassword = hostPassword;
        room.viewerPassword = viewerPassword;
        room.recordingStatus = recordingStatus;
        rooms.put(roomId, room);
    }

    public synchronized int recordingStatus(String roomId) {
        return rooms.get(roomId).recordingStatus;
    }

    public synchronized List<long[]> recordingTimes(String roomId) {
        return new ArrayList<>(rooms.get(roomId).recordingTimes);
    }

    public synchronized List<long[]> playRecords(String roomId) {
        return new ArrayList<>(rooms.get(roomId).playRecords);
    }

    /** The events that AddLog received, oldest first. */
    public synchronized List<Map<String, Object>> logEvents() {
        return new ArrayList<>(logEvents);
    }

    /** How many times an API was called. */
    public synchronized int calls(String api) {
        return calls.getOrDefault(api, 0);
    }

    public SocketService chat() {
        return chat;
    }

    public SocketService statistics() {
        return statistics;
    }

    /** The node stops taking connections, and its streams end. */
    public synchronized void closeNode(String roomId, int node) throws IOException {
        Room room = rooms.get(roomId);
        for (int quality = 0; quality < QUALITIES.length; quality++) {
            endpoint(room, node, quality).close();
        }
    }

    /** The room's nodes go on taking connections but send nothing until they are told to speak. */
    public synchronized void silence(String roomId, boolean silent) throws IOException {
        Room room = rooms.get(roomId);
        for (int node = 0; node < NODES; node++) {
            for (int quality = 0; quality < QUALITIES.length; quality++) {
                endpoint(room, node, quality).silence(silent);
            }
        }
    }

    /** Ends the room's streams that are playing; the nodes go on taking connections. */
    public synchronized void closeStreams(String roomId) {
        for (StreamEndpoint[] node : rooms.get(roomId).endpoints) {
            for (StreamEndpoint endpoint : node) {
                if (endpoint != null) {
                    endpoint.closeStreams();
                }
            }
        }
    }

    synchronized Grant grant(String token) {
        return token == null ? null : tokens.get(token);
    }

    synchronized int recordingStatus(Room room) {
        return room.recordingStatus;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        long start = System.currentTimeMillis();
        String api = exchange.getRequestURI().getPath().substring(PATH.length());
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            @SuppressWarnings("unchecked")
            Map<String, Object> params = body.length == 0 ? new HashMap<>() : JSON.readValue(body, Map.class);
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                calls.merge(api, 1, Integer::sum);
                reply = answer(api, params, token);
            }
        } catch (Exception e) {
            reply = status(400);
        }
        // every reply carries the server's time, as the web API's replies read it
        reply.putIfAbsent("accessPath", PATH + api);
        reply.putIfAbsent("runtime", System.currentTimeMillis() - start);
        reply.putIfAbsent("systime", System.currentTimeMillis());
        byte[] out = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> answer(String api, Map<String, Object> in, String token) throws IOException {
        if (api.equals("GetRouteConfig")) {
            if (!apps.containsKey(text(in, "appkey"))) {
                return status(401);
            }
            String apiUrl = baseUrl().substring(0, baseUrl().length() - 1);
            return entity(map("apiUrl", apiUrl));
        }
        if (api.equals("AccessToken")) {
            return accessToken(in);
        }
        Grant grant = tokens.get(token);
        if (grant == null) {
            return status(401);
        }
        if (api.equals("GetServerUrl")) {
            return entity(map("chatWebServer", chat.url(), "statiWebServer", statistics.url(),
                    "statusWebServer", statistics.url()));
        }
        if (api.equals("AddLog")) {
            List<?> events = JSON.readValue(text(in, "text"), List.class);
            for (Object event : events) {
                @SuppressWarnings("unchecked")
                Map<String, Object> e = (Map<String, Object>) event;
                logEvents.add(e);
            }
            return status(200);
        }
        Room room = grant.room;
        if (room == null) {
            return status(401);
        }
        switch (api) {
            case "GetLiveContext":
                return entity(map("recordingStatus", room.recordingStatus,
                        "playUserCount", playUserCount(room), "publisherAccount", room.publisherAccount,
                        "talkerAccount", "", "share", clientUrl("share", room)));
            case "GetClientUrls":
                return entity(map("educVisitorUrl", clientUrl("visitor", room),
                        "modVisitorShareUrl", clientUrl("share", room), "modChatUrl", clientUrl("chat", room)));
            case "GetVideoUrls":
                return videoUrls(room, number(in, "mode"));
            case "SetLiveStatus":
                room.recordingStatus = (int) number(in, "status");
                room.publisherAccount = room.recordingStatus == 1 ? grant.account : "";
                return status(200);
            case "SetRecordingTime":
                room.recordingTimes.add(new long[]{number(in, "startDate"), number(in, "endDate")});
                return status(200);
            case "AddRoomPlayRecord":
                room.playRecords.add(new long[]{number(in, "startPlayTime"), number(in, "endPlayTime")});
                return status(200);
            default:
                return status(404);
        }
    }

    /**
     * scope virtual with an appkey gives an app token; scope room gives a room token, for a room of
     * this service (roomId and secretKey) or a third party's (roomKey roomId@companyId).
     */
    private Map<String, Object> accessToken(Map<String, Object> in) {
        Grant grant = new Grant();
        int role = 0;
        if ("virtual".equals(in.get("scope"))) {
            grant.app = apps.get(text(in, "appkey"));
            if (grant.app == null) {
                return status(401);
            }
            grant.account = grant.nickname = grant.app.appkey;
        } else {
            String password = text(in, "password");
            Room room;
            if (in.containsKey("roomKey")) {
                String[] key = text(in, "roomKey").split("@", 2);
                room = rooms.get(key[0]);
                if (room == null || key.length < 2 || !key[1].equals(room.app.companyId)) {
                    return status(401);
                }
            } else {
                room = rooms.get(text(in, "roomId"));
                if (room == null || !md5(room.id + password + room.app.secret).equals(text(in, "secretKey"))) {
                    return status(401);
                }
            }
            if (password.equals(room.hostPassword)) {
                role = 1;
            } else if (password.equals(room.viewerPassword)) {
                role = 2;
            } else {
                return status(401);
            }
            grant.app = room.app;
            grant.room = room;
            grant.nickname = text(in, "nickName");
            grant.account = grant.nickname + "@" + room.id;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, grant);
        Map<String, Object> reply = map("status", 200, "accessToken", token, "expiresIn", EXPIRES_IN,
                "userStatus", grant.app.bound ? 1 : 0);
        if (role != 0) {
            reply.put("role", role);
        }
        return reply;
    }

    /** mode 2 hands out the room's CDN nodes in turn; otherwise the first node. */
    private Map<String, Object> videoUrls(Room room, long mode) throws IOException {
        int node = 0;
        int cdnCount = 1;
        if (mode == 2) {
            node = room.nextNode++ % NODES;
            cdnCount = NODES;
        }
        Map<String, Object> entity = streamUrls(room, node, 0);
        entity.put("urlsHigh", streamUrls(room, node, 1));
        entity.put("urlsMiddle", streamUrls(room, node, 2));
        entity.put("urlsLow", streamUrls(room, node, 3));
        entity.put("cdnCount", cdnCount);
        return entity(entity);
    }

    private Map<String, Object> streamUrls(Room room, int node, int quality) throws IOException {
        String address = "127.0.0.1:" + endpoint(room, node, quality).port();
        String path = "/node" + node + "/" + room.id + "_" + QUALITIES[quality];
        return map("uploadUrl", "rtmp://" + address + "/publish/" + room.id,
                "rtmpUrl", "rtmp://" + address + path,
                "httpUrl", "http://" + address + path + ".m3u8",
                "flvUrl", "http://" + address + path + ".flv");
    }

    private StreamEndpoint endpoint(Room room, int node, int quality) throws IOException {
        if (room.endpoints[node][quality] == null) {
            room.endpoints[node][quality] = new StreamEndpoint(SIZES[quality][0], SIZES[quality][1]);
        }
        return room.endpoints[node][quality];
    }

    private static int playUserCount(Room room) {
        int count = 0;
        for (StreamEndpoint[] node : room.endpoints) {
            for (StreamEndpoint endpoint : node) {
                count += endpoint == null ? 0 : endpoint.openStreams();
            }
        }
        return count;
    }

    private String clientUrl(String kind, Room room) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + kind + "/" + room.id;
    }

    private static Map<String, Object> entity(Map<String, Object> entity) {
        return map("status", 200, "entity", entity);
    }

    private static Map<String, Object> status(int status) {
        return map("status", status);
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String text(Map<String, Object> in, String key) {
        Object value = in.get(key);
        return value == null ? "" : value.toString();
    }

    private static long number(Map<String, Object> in, String key) {
        Object value = in.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
