/*
 * Plays rooms of the LiveService shared through StandIn and checks what GLRoomPlayer reports to
 * its listener. Each test builds a player on an authenticated viewer session and records the
 * callbacks in an Events instance. It then runs the main looper with StandIn.await until a count
 * or an error shows up, and steers the service meanwhile: going live, refusing or silencing a
 * node, ending streams. The service and GLConfig are shared by all tests in the JVM, so each test
 * uses its own room id, and tests that reset GLConfig register the app again. Every player created
 * is kept in players, so tearDown can release those the test left running.
 */
package com.taldelor.live.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.TextureView;

import com.taldelor.live.chat.GLChatSession;
import com.taldelor.live.core.GLCore;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.StandIn;
import com.taldelor.live.core.StandIn.Result;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.RoomIdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import livestub.LiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRoomPlayerTest {
    /**
     * The expected order is the enum's order, which the player keeps when it lists what a room
     * offers.
     */
    private static final List<VideoQuality> ALL =
            Arrays.asList(VideoQuality.Original, VideoQuality.High, VideoQuality.Medium, VideoQuality.Low);

    private LiveService service;
    private final List<GLRoomPlayer> players = new ArrayList<GLRoomPlayer>();

    @Before
    public void setUp() {
        // StandIn starts the service only once per JVM, so registering again before each test
        // keeps GLConfig pointed at the one running service.
        service = StandIn.register();
    }

    @After
    public void tearDown() {
        for (GLRoomPlayer player : players) {
            // Some tests release their player themselves, so only players not yet in RELEASED are
            // released here.
            if (player.state != GLPlayer.State.RELEASED) {
                player.release();
            }
        }
    }

    @Test
    public void playsALiveRoomInFourQualities() {
        GLRoomPlayer player = player("live-1", 1);
        Events events = events(player);
        AtomicReference<List<VideoQuality>> offered = new AtomicReference<List<VideoQuality>>();
        // The qualities are copied when the callback runs, so the assertion checks what was passed
        // at that moment.
        player.setVideoQualityCallback(qualities -> offered.set(new ArrayList<VideoQuality>(qualities)));

        assertTrue(player.play());
        StandIn.await(() -> events.connected == 1);
        assertEquals(ALL, offered.get());
        assertEquals(ALL, player.getAvailableVideoQualities());
        assertEquals(VideoQuality.Original, player.getVideoQuality());
        // Play URLs end in the room id plus the quality's suffix; Original gives "_original".
        assertTrue(player.getUrl().endsWith("/live-1_original"));
        assertTrue(events.errors.isEmpty());
    }

    @Test
    public void roomThatIsOffStartsWhenItGoesLive() {
        GLRoomPlayer player = player("off-1", 0);
        Events events = events(player);
        player.play();
        // Recording status 0 makes the room report LIVE_NOT_STARTTEDYET. Waiting for
        // socketAvailable as well makes sure the player can hear the live-status change before the
        // host sends it.
        StandIn.await(() -> events.errors.contains(Code.LIVE_NOT_STARTTEDYET) && player.socketAvailable);
        // Counted before going live, so the final assertion proves the player asked for the status
        // again after the change.
        int statusRequests = service.statistics().statusRequests();

        // The host password gives a session allowed to set the live status; the room already
        // exists, so its recording status here is not used.
        GLRoomSession host = StandIn.session("off-1", StandIn.HOST, "host", 0);
        host.setLiveStatus(LiveStatus.STARTED, null);
        StandIn.await(() -> events.connected == 1);
        assertEquals(Arrays.asList(GLRoomPlayer.LiveState.STARTING), events.liveStates);
        assertEquals(GLRoomPlayer.LiveState.STARTING, player.getLiveState());
        assertTrue(service.statistics().statusRequests() > statusRequests);
    }

    @Test
    public void playAfterChatLoginConnects() {
        // Clears GLConfig's addresses and token, so this session and the chat log in from scratch
        // before the player is made.
        StandIn.reset();
        StandIn.register();
        GLRoomSession session = StandIn.session("chat-play-1", StandIn.VIEWER, "ann", 1);
        GLChatSession chat = new GLChatSession(session);
        AtomicReference<Integer> login = new AtomicReference<Integer>();
        chat.login(ack -> login.set(ack.getCode()));
        StandIn.await(() -> login.get() != null);

        GLRoomPlayer player = new GLRoomPlayer(session);
        players.add(player);
        Events events = events(player);
        player.play();
        StandIn.await(() -> events.connected == 1);
        // socketAvailable may still be false at the moment of connection, so it is awaited on its
        // own.
        StandIn.await(() -> player.socketAvailable);
        assertTrue(events.errors.isEmpty());
        chat.release();
    }

    @Test
    public void setVideoQualityRestartsOnThatQuality() {
        GLRoomPlayer player = player("quality-1", 1);
        Events events = events(player);
        player.play();
        StandIn.await(() -> events.connected == 1);

        player.setVideoQuality(VideoQuality.Low);
        // Changing quality restarts the connection, which shows up as a second onPlayerConnected.
        StandIn.await(() -> events.connected == 2);
        assertEquals(VideoQuality.Low, player.getVideoQuality());
        assertTrue(player.getUrl().endsWith("/quality-1_low"));
    }

    @Test
    public void refusingNodeSwitchesToTheOther() throws Exception {
        GLRoomPlayer player = player("cdn-1", 1);
        Events events = events(player);
        // With node 0 closed for this room, the first attempt fails with NETWORK_DISCONNECT, and
        // exactly one reconnect reaches node 1.
        service.closeNode("cdn-1", 0);

        player.play();
        StandIn.await(() -> events.connected == 1);
        assertTrue(events.errors.contains(Code.NETWORK_DISCONNECT));
        assertEquals(1, events.reconnecting);
        assertTrue(player.getUrl().contains("/node1/"));
    }

    @Test
    public void silentNodeTimesOutAndReconnects() throws Exception {
        GLRoomPlayer player = player("silent-1", 1);
        Events events = events(player);
        // A silenced node accepts the connection but sends nothing, so only the player's timeout
        // can end the attempt.
        service.silence("silent-1", true);

        long start = SystemClock.uptimeMillis();
        player.play();
        StandIn.await(() -> events.errors.contains(Code.NETWORK_DISCONNECT) && events.reconnecting > 0);
        // SystemClock follows the looper's clock, which each StandIn step moves on by 100 ms, so
        // this needs at least 100 steps of silence before the disconnect.
        assertTrue(SystemClock.uptimeMillis() - start >= 10000);
        assertEquals(0, events.connected);

        // Once the node speaks again, one of the following reconnects has to succeed.
        service.silence("silent-1", false);
        StandIn.await(() -> events.connected > 0);
    }

    @Test
    public void switchToNextPlayUrlMovesToTheOtherNode() {
        GLRoomPlayer player = player("cdn-2", 1);
        Events events = events(player);
        player.play();
        StandIn.await(() -> events.connected == 1);
        assertTrue(player.getUrl().contains("/node0/"));

        // The switch is accepted and moves the player from node 0 to node 1, reconnecting once
        // more.
        assertTrue(player.switchToNextPlayUrl());
        StandIn.await(() -> events.connected == 2);
        assertTrue(player.getUrl().contains("/node1/"));
    }

    @Test
    public void streamEndAndResumeReconnect() {
        GLRoomPlayer player = player("end-1", 1);
        Events events = events(player);
        player.play();
        StandIn.await(() -> events.connected == 1);

        // When the stream ends, the player reconnects by itself: one reconnect and a second
        // connection, with NETWORK_DISCONNECT reported.
        service.closeStreams("end-1");
        StandIn.await(() -> events.connected == 2);
        assertEquals(1, events.reconnecting);
        assertTrue(events.errors.contains(Code.NETWORK_DISCONNECT));

        // A stop followed by a resume reconnects again, so there are now three connections and two
        // reconnects.
        player.onStop();
        player.onResume();
        StandIn.await(() -> events.connected == 3);
        assertEquals(2, events.reconnecting);
    }

    @Test
    public void statusEachSecondLoadTimeLoggedAndMuted() {
        GLRoomPlayer player = player("status-1", 1);
        Events events = events(player);
        // Mute set before play() must still hold once the stream runs.
        player.setMute(true);
        player.play();
        // At least two status updates, a positive bitrate and an open socket show the stream has
        // been running for a while.
        StandIn.await(() -> events.statusUpdates >= 2 && player.getBps() > 0 && player.socketAvailable);
        assertTrue(player.isMute());

        Map<String, Object> logged = null;
        // The shared log holds events of every test, so the last play_video of this room is kept.
        for (Map<String, Object> event : service.logEvents()) {
            if ("play_video".equals(event.get("event")) && "status-1".equals(event.get("room_id"))) {
                logged = event;
            }
        }
        assertEquals(player.getUrl(), ((Map<?, ?>) logged.get("data")).get("url"));
        // The logged load time is the player's connection time, as a string.
        assertEquals(String.valueOf(player.getConnectionTime()), ((Map<?, ?>) logged.get("data")).get("load_time"));
    }

    @Test
    public void surfaceViewFollowsTheVideoSize() {
        GLRoomPlayer player = player("view-1", 1);
        Events events = events(player);
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        TextureView texture = (TextureView) view.getChildAt(0);
        // The listener is called directly with 1000x1000, so the view has a size without any
        // layout pass.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 1000);
        player.setSurfaceView(view);
        player.play();
        StandIn.await(() -> events.connected == 1);

        // the original quality is 1280x720
        assertScale(1f, 0.5625f, view, GLSurfaceView.SCREEN_FIT, texture);
        // For 1280x720 in 1000x1000: FIT keeps width 1000 and gives height 562.5, so 0.5625; FILL
        // keeps height 1000 and gives width 1777.8, so 1.7778; STRETCH fills both.
        assertScale(1.7778f, 1f, view, GLSurfaceView.SCREEN_FILL, texture);
        assertScale(1f, 1f, view, GLSurfaceView.SCREEN_STRETCH, texture);
        // CENTER shows the video at its own size: 1280/1000 = 1.28 and 720/1000 = 0.72.
        assertScale(1.28f, 0.72f, view, GLSurfaceView.SCREEN_CENTER, texture);
    }

    @Test
    public void releasedPlayerIsSilentAndClosesItsStream() {
        GLRoomPlayer player = player("release-1", 1);
        Events events = events(player);
        player.play();
        StandIn.await(() -> events.connected == 1);
        GLRoomSession session = player.getRoomSession();
        // The playing viewer is counted by the room; the count returning to 0 below shows the
        // stream was closed.
        assertEquals(1, playUserCount(session));

        // Calls to onStop and onDestroy after release must not restart anything, so the callback
        // total must stay at this snapshot.
        int heard = events.total();
        player.release();
        player.onStop();
        player.onDestroy();
        StandIn.await(() -> playUserCount(session) == 0);
        StandIn.idle(1000);
        assertEquals(heard, events.total());
    }

    @Test
    public void releaseWhileStartingIgnoresTheUrlReply() {
        GLRoomPlayer player = player("release-2", 0);
        // Releasing inside onLiveStateChanged lands while the player is still fetching the new
        // live stream's URLs.
        Events events = new Events() {
            @Override
            public void onLiveStateChanged(GLRoomPlayer p, GLRoomPlayer.LiveState liveState) {
                super.onLiveStateChanged(p, liveState);
                player.release();
            }
        };
        player.setListener(events);
        player.play();
        StandIn.await(() -> events.errors.contains(Code.LIVE_NOT_STARTTEDYET));

        int urlRequests = service.calls("GetVideoUrls");
        StandIn.session("release-2", StandIn.HOST, "host", 0).setLiveStatus(LiveStatus.STARTED, null);
        // Waits until the URL request has actually been made, then idles 1 s, so a late reply
        // would have had time to connect.
        StandIn.await(() -> !events.liveStates.isEmpty() && service.calls("GetVideoUrls") > urlRequests);
        StandIn.idle(1000);
        assertEquals(0, events.connected);
    }

    @Test
    public void unboundAppIsRefused() {
        // An app added with false still authenticates (SUCCESS below), but playing its room is
        // refused with VERIFY_FAILED and the player stops.
        service.addApp("unbound-app", "unbound-secret", "unbound-company", false);
        service.addRoom("unbound-app", "unbound-1", StandIn.HOST, StandIn.VIEWER, 1);
        StandIn.reset();
        GLCore.registerApp(RuntimeEnvironment.getApplication(), "unbound-app", "unbound-secret", "unbound-company");
        try {
            GLRoomSession session = GLCore.createSession("unbound-1", StandIn.VIEWER, "ann", RoomIdType.TALDELOR);
            Result<AuthToken> auth = new Result<AuthToken>();
            session.auth(auth);
            assertEquals(Code.SUCCESS, (int) auth.await().code);
            GLRoomPlayer player = new GLRoomPlayer(session);
            players.add(player);
            Events events = events(player);

            player.play();
            StandIn.await(() -> events.errors.contains(Code.VERIFY_FAILED));
            StandIn.idle(500);
            assertEquals(GLPlayer.State.STOPPED, player.state);
            StandIn.await(() -> playUserCount(session) == 0);
        } finally {
            // Resetting and registering again in finally restores the shared GLConfig for the
            // tests that run after this one.
            StandIn.reset();
            StandIn.register();
        }
    }

    @Test
    public void sessionNotAuthenticatedGets401() {
        service.addRoom(StandIn.APP, "noauth-1", StandIn.HOST, StandIn.VIEWER, 1);
        // A session made directly is never authenticated, so play() returns false and error 401 is
        // reported.
        GLRoomPlayer player = new GLRoomPlayer(new GLRoomSession("noauth-1", StandIn.VIEWER, "eve", RoomIdType.TALDELOR));
        players.add(player);
        Events events = events(player);

        assertFalse(player.play());
        StandIn.await(() -> events.errors.contains(401));
        StandIn.idle(500);
        assertEquals(0, events.connected);
    }

    /**
     * Rooms are added with their first session, so each room id stands for one recording status
     * for the rest of the run.
     */
    private GLRoomPlayer player(String roomId, int recordingStatus) {
        GLRoomPlayer player = new GLRoomPlayer(StandIn.session(roomId, StandIn.VIEWER, "ann", recordingStatus));
        players.add(player);
        return player;
    }

    /**
     * Reads the room's live context through a callback and blocks on it, running the looper
     * meanwhile.
     */
    private static int playUserCount(GLRoomSession session) {
        Result<LiveContext> context = new Result<LiveContext>();
        session.getLiveContext(context);
        return context.await().value.getPlayUserCount();
    }

    private static Events events(GLRoomPlayer player) {
        Events events = new Events();
        player.setListener(events);
        return events;
    }

    /**
     * Sets the display mode, then reads the scales from the texture's transform, allowing an error
     * of 0.001.
     */
    private static void assertScale(float scaleX, float scaleY, GLSurfaceView view, int mode, TextureView texture) {
        view.setDisplayMode(mode);
        float[] values = new float[9];
        texture.getTransform(null).getValues(values);
        assertEquals(scaleX, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(scaleY, values[Matrix.MSCALE_Y], 0.001f);
    }

    /** What the player told its listener; all of it comes on the main thread. */
    static class Events implements GLRoomPlayer.Listener {
        int connected;
        int reconnecting;
        int statusUpdates;
        final List<Integer> errors = new ArrayList<Integer>();
        final List<GLRoomPlayer.LiveState> liveStates = new ArrayList<GLRoomPlayer.LiveState>();

        /**
         * Sums every counted callback; onPlayerDisconnected is not counted, so disconnects do not
         * change the total.
         */
        int total() {
            return connected + reconnecting + statusUpdates + errors.size() + liveStates.size();
        }

        @Override
        public void onPlayerConnected(GLPlayer player) {
            connected++;
        }

        @Override
        public void onPlayerDisconnected(GLPlayer player) {
        }

        @Override
        public void onPlayerReconnecting(GLPlayer player) {
            reconnecting++;
        }

        @Override
        public void onPlayerStatusUpdate(GLPlayer player) {
            statusUpdates++;
        }

        @Override
        public void onPlayerError(GLPlayer player, int code) {
            errors.add(code);
        }

        @Override
        public void onLiveStateChanged(GLRoomPlayer player, GLRoomPlayer.LiveState liveState) {
            liveStates.add(liveState);
        }
    }
}
