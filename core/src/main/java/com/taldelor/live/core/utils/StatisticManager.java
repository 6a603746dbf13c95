/*
 * Times how long stream, publish and message-server loads take, and reports those times and
 * periodic player and publisher stats as JSON log events. beginLoadTimeStatistic records a start
 * time under a type-and-url key. endLoadTimeStatistic works out the elapsed time, maps the type to
 * an event name and posts the build-and-send work to a private handler thread. Each event carries
 * device info, a timestamp, and either the room id or the app key. It is sent as a one-element
 * JSON array in a LogRequest, authorised by the room session or by an app token. teardown clears
 * the handler and map the other methods use, so it must be the last call.
 */
package com.taldelor.live.core.utils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.api.request.LogRequest;
import com.taldelor.live.core.api.response.ServerTimeResponse;
import com.taldelor.live.core.api.task.TaskExecutor;
import com.taldelor.live.core.model.AuthToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><b>直播统计</b></p>
 */
public class StatisticManager {

    /**
     * @Description 拉流
     */
    public static final int LOAD_TYPE_PLAY = 0;
    /**
     * @Description 推流
     */
    public static final int LOAD_TYPE_PUBLISH = 1;
    /**
     * @Description 服务器API
     */
    public static final int LOAD_TYPE_WEB_API = 2;
    /**
     * @Description 消息服务器连接
     */
    public static final int LOAD_TYPE_SOCKET_CONNECT = 3;
    /**
     * @Description 消息服务器登录
     */
    public static final int LOAD_TYPE_SOCKET_LOGIN = 4;

    /**
     * Runs load-time reports on the "GLStatistic" thread, so the host lookup and send happen off
     * the caller's thread.
     */
    private Handler handler;
    /**
     * Start timestamps in milliseconds, keyed by buildKey; for example, type 0 with url "x" gives
     * the key "0_x".
     */
    private Map<String, Long> loadStartTimes;
    /**
     * When set, events carry the room id and requests use this session; when null, they use the
     * app key and an app token.
     */
    private GLRoomSession roomSession;
    /**
     * Built once here and attached unchanged to every event by buildEvent.
     */
    private JSONObject deviceInfo;
    TaskExecutor sender;

    public StatisticManager() {
        this(null);
    }
    public StatisticManager(GLRoomSession roomSession) {
        // The thread must be started before its looper is read for the Handler.
        HandlerThread thread = new HandlerThread("GLStatistic");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.loadStartTimes = new HashMap<String, Long>();

        this.roomSession = roomSession;
        this.deviceInfo = new JSONObject();
        this.sender = new TaskExecutor();
        try {
            // Spaces become underscores, so a model such as "A B" is reported as "A_B".
            deviceInfo.put("model", Build.MODEL.replace(" ", "_"));
            deviceInfo.put("system_name", "Android");
            deviceInfo.put("system_version", Build.VERSION.RELEASE);
            deviceInfo.put("manufacturer", Build.MANUFACTURER.replace(" ", "_"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRoomSession(GLRoomSession session) {
        this.roomSession = session;
    }

    public void teardown() {
        // Reports already posted still run; then the thread ends.
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
        handler = null;
        loadStartTimes = null;
        roomSession = null;
    }

    /**
     * @param type 类型
     * @param url  地址
     * @description 开始统计地址加载时间
     */
    public void beginLoadTimeStatistic(int type, String url) {
        String key = buildKey(type, url);
        // A repeated begin keeps the first start time, so the duration counts from the earliest
        // call.
        if (!loadStartTimes.containsKey(key)) {
            loadStartTimes.put(key, System.currentTimeMillis());
        }
    }

    /**
     * @param type 类型
     * @param url  地址
     * @description 取消统计地址加载时间
     */
    public void cancelLoadTimeStatistic(int type, String url) {
        String key = buildKey(type, url);
        loadStartTimes.remove(key);
    }

    /**
     * @param type       类型
     * @param url        地址
     * @param success    是否成功加载
     * @return long 加载时间
     * @description 结束统计地址加载时间并进行加载时间上报
     */
    public long endLoadTimeStatistic(int type, final String url, boolean success) {
        final String key = buildKey(type, url);
        // Returns 0 when there was no begin, or the load was already ended or cancelled; no event
        // is sent in that case.
        if (!loadStartTimes.containsKey(key)) {
            return 0;
        }

        // -1 marks a failed load; a success that started at 1000 ms and ends at 1350 ms gives 350.
        long loadTime = -1;
        if (success) {
            loadTime = (System.currentTimeMillis() - loadStartTimes.get(key));
        }

        String event = null;
        switch (type) {
            case LOAD_TYPE_PLAY:
                event = "play_video";
                break;

            case LOAD_TYPE_PUBLISH:
                event = "publish_video";
                break;

            case LOAD_TYPE_SOCKET_CONNECT:
                event = "socket_connect";
                break;

            case LOAD_TYPE_SOCKET_LOGIN:
                event = "socket_login";
                break;

            // LOAD_TYPE_WEB_API and unknown types send no event, but their start time is still
            // removed and the time returned.
            default:
                event = null;
                break;
        }

        if (event != null) {
            final String eventName = event;
            final long loadTime1 = loadTime;
            // The host lookup and send run later on the handler thread, so the event name, time
            // and url are captured as finals.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    sendEvent(buildLoadTimeEvent(eventName, loadTime1, url));
                }
            });
        }

        // Removing the key lets a later begin with the same type and url start a fresh
        // measurement.
        loadStartTimes.remove(key);
        return loadTime;
    }

    /**
     * @param bps        码率
     * @param delay      延时时间
     * @param bufferSize 缓冲区大小
     * @param interval   上报间隔
     * @description 拉流的状态统计信息上报
     */
    public void sendPlayerStatistic(long bps, long delay, long bufferSize, int interval) {
        JSONObject data = new JSONObject();
        try {
            data.put("bps", bps);
            data.put("delay", delay);
            data.put("buffer_size", bufferSize);
            data.put("interval", interval);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Built and submitted on the calling thread, not posted to the handler like load-time
        // events.
        sendEvent(buildEvent("player_info", data));
    }

    /**
     * @param bps        码率
     * @param bufferSize 缓冲区大小
     * @param interval   上报间隔
     * @description推流的状态统计信息上报
     */
    public void sendPublisherStatistic(long bps, long bufferSize, int interval) {
        JSONObject data = new JSONObject();
        try {
            data.put("bps", bps);
            data.put("buffer_size", bufferSize);
            data.put("interval", interval);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent(buildEvent("publisher_info", data));
    }

    private JSONObject buildEvent(String  event, JSONObject data) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("event", event);
            object.put("data", data);
            object.put("device_info", deviceInfo);
            // The timestamp is sent as a string of milliseconds.
            object.put("system_time", System.currentTimeMillis() + "");

            // Each event gets either room_id or app_key, never both.
            if (roomSession != null) {
                object.put("room_id", roomSession.getRoomId());
            } else {
                object.put("app_key", GLConfig.appkey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null return makes sendEvent drop the event.
            return null;
        }

        return object;
    }

    private JSONObject buildLoadTimeEvent(String event, long loadTime, String url) {
        String hostName = NetworkUtil.getDomainFromUrl(url);
        // If host lookup returns null, the host name itself is reported as host_ip.
        String hostIp = hostName;
        NetworkUtil.HostInfo host = NetworkUtil.getHostInfo(hostName);
        if (host != null) {
            hostIp = host.ip;
        }

        JSONObject data = null;
        try {
            data = new JSONObject();
            // Sent as a string, so a failed load appears as "-1".
            data.put("load_time", loadTime + "");
            data.put("host_ip", hostIp);
            data.put("url", url);

            return buildEvent(event, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendEvent(JSONObject event) {
        if (event == null) {
            return;
        }

        // Events are sent one per request, each wrapped in an array of length one.
        JSONArray array = new JSONArray();
        array.put(event);

        final LogRequest request = new LogRequest(array.toString());
        final ServerTimeResponse response = new ServerTimeResponse();
        // With a session the request goes out at once; otherwise it waits for the app token
        // callback and is dropped if no token comes back.
        if (roomSession != null) {
            request.applySession(roomSession);
            sender.submit(request, response);
        } else {
            GLConfig.getAppToken(new GLConfig.Callback() {
                @Override
                public final void onCallback(Object object, int errorCode) {
                    final AuthToken token = (AuthToken) object;
                    if (token != null) {
                        request.setAuthToken(token.getAccessToken());
                        sender.submit(request, response);
                    }
                }
            });
        }
    }

    private static String buildKey(int type, String url) {
        // Type and url are joined with an underscore, so the same url under different types is
        // timed separately.
        return type + "_" + url;
    }
}
