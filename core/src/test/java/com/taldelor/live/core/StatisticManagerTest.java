/*
 * Checks that StatisticManager's timings and player figures reach the log of the LiveService that
 * StandIn.register points GLConfig at. Each test records through the manager, then runs the main
 * looper with StandIn.await until the named event shows up in service.logEvents(), and then reads
 * its fields. The service is shared by every test in the JVM, so events are looked up by name.
 */
package com.taldelor.live.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelor.live.core.utils.StatisticManager;

import java.util.Map;

import livestub.LiveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticManagerTest {

    @Test
    public void loadTimeOfASessionReachesTheLog() {
        LiveService service = StandIn.register();
        // Recording status 1 matches the rooms GLRoomPlayerTest plays at once; the session is
        // authenticated before the manager is built on it, so the logged event can carry the room
        // id.
        GLRoomSession session = StandIn.session("stat-1", StandIn.VIEWER, "ann", 1);
        StatisticManager statistics = new StatisticManager(session);
        String url = "rtmp://127.0.0.1:1935/live/stat-1";

        statistics.beginLoadTimeStatistic(StatisticManager.LOAD_TYPE_PLAY, url);
        // A successful end right after the begin gives an elapsed time, so only non-negativity can
        // be asserted.
        assertTrue(statistics.endLoadTimeStatistic(StatisticManager.LOAD_TYPE_PLAY, url, true) >= 0);
        StandIn.await(() -> event(service, "play_video") != null);

        Map<String, Object> event = event(service, "play_video");
        assertEquals("stat-1", event.get("room_id"));
        Map<?, ?> data = (Map<?, ?>) event.get("data");
        assertEquals(url, data.get("url"));
        // host_ip is expected to be the host part of the RTMP URL.
        assertEquals("127.0.0.1", data.get("host_ip"));
    }

    @Test
    public void failedLoadAndPlayerReportsWithoutASession() {
        LiveService service = StandIn.register();
        // With no session, the event is expected to carry the app key (checked below) rather than
        // a room id.
        StatisticManager statistics = new StatisticManager();
        String url = "rtmp://127.0.0.1:1935/live/stat-2";

        statistics.beginLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_CONNECT, url);
        // A failed end reports -1, which reaches the log as the string "-1".
        assertEquals(-1, statistics.endLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_CONNECT, url, false));
        // A second end for the same type and URL, with no new begin, is expected to return 0.
        assertEquals(0, statistics.endLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_CONNECT, url, true));
        // Only the first argument is checked, as the logged bps, which stays a number rather than
        // a string.
        statistics.sendPlayerStatistic(500, 20, 3, 60000);
        StandIn.await(() -> event(service, "socket_connect") != null && event(service, "player_info") != null);

        Map<String, Object> connect = event(service, "socket_connect");
        assertEquals(StandIn.APP, connect.get("app_key"));
        assertEquals("-1", ((Map<?, ?>) connect.get("data")).get("load_time"));
        assertEquals(500, ((Map<?, ?>) event(service, "player_info").get("data")).get("bps"));
    }

    /**
     * Returns the first event with that name, or null while none has arrived, which is what the
     * await conditions poll for.
     */
    private static Map<String, Object> event(LiveService service, String name) {
        for (Map<String, Object> event : service.logEvents()) {
            if (name.equals(event.get("event"))) {
                return event;
            }
        }
        return null;
    }
}
