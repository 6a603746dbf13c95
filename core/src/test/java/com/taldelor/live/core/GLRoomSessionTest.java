package com.taldelor.live.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelor.live.core.StandIn.Result;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ClientUrl;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.Role;
import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.core.model.VideoQualityUrl;

import livestub.LiveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks GLRoomSession's auth and its reads and writes against the LiveService that setUp
 * registers. Each call reports through a callback, so a Result is passed in and await blocks until
 * the code and value are set. Rooms are either added to the service directly or made through
 * StandIn.session. Writes are checked by asking the service what it stored.
 */
@RunWith(RobolectricTestRunner.class)
public class GLRoomSessionTest {
    private LiveService service;

    @Before
    public void setUp() {
        service = StandIn.register();
    }

    @Test
    public void authInBothRoomTypes() {
        // Room auth-1 takes HOST and VIEWER as its two passwords, so each password yields its own
        // role below.
        service.addRoom(StandIn.APP, "auth-1", StandIn.HOST, StandIn.VIEWER, 0);

        // The host password gives Role.HOST, a non-null access token and a valid session; the
        // viewer password below does the same for Role.VIEWER with the THIRD room type.
        GLRoomSession host = GLCore.createSession("auth-1", StandIn.HOST, "ann", RoomIdType.TALDELOR);
        AuthToken token = auth(host, Code.SUCCESS);
        assertEquals(Role.HOST, token.getRole());
        assertNotNull(host.getAuthToken().getAccessToken());
        assertTrue(host.isValid());

        GLRoomSession viewer = GLCore.createSession("auth-1", StandIn.VIEWER, "bob", RoomIdType.THIRD);
        assertEquals(Role.VIEWER, auth(viewer, Code.SUCCESS).getRole());
        assertTrue(viewer.isValid());
    }

    @Test
    public void wrongPasswordLeavesTheSessionInvalid() {
        service.addRoom(StandIn.APP, "auth-2", StandIn.HOST, StandIn.VIEWER, 0);
        // Every room type must reject a wrong password with VERIFY_FAILED, a null token and an
        // invalid session.
        for (RoomIdType type : RoomIdType.values()) {
            GLRoomSession session = GLCore.createSession("auth-2", "wrong", "eve", type);
            assertNull(auth(session, Code.VERIFY_FAILED));
            assertFalse(session.isValid());
        }
    }

    @Test
    public void sessionReleasedDuringAuthStaysReleased() {
        service.addRoom(StandIn.APP, "auth-3", StandIn.HOST, StandIn.VIEWER, 0);
        GLRoomSession session = GLCore.createSession("auth-3", StandIn.HOST, "ann", RoomIdType.TALDELOR);
        Result<AuthToken> result = new Result<AuthToken>();
        // release is called while auth is still in flight. The callback still reports success with
        // a token, yet the released session must not keep it.
        session.auth(result);
        session.release();

        assertEquals(Code.SUCCESS, (int) result.await().code);
        assertNotNull(result.value);
        assertNull(session.getAuthToken());
    }

    @Test
    public void readsReturnWhatTheServiceHolds() {
        // The last argument, 1, comes back as the context's recording status.
        // writesReachTheService passes 0 and then sets STARTED.
        GLRoomSession session = StandIn.session("read-1", StandIn.VIEWER, "ann", 1);

        Result<LiveContext> context = new Result<LiveContext>();
        session.getLiveContext(context);
        assertEquals(Code.SUCCESS, (int) context.await().code);
        assertEquals(1, context.value.getRecordingStatus());
        assertEquals(0, context.value.getPlayUserCount());

        Result<ClientUrl> clientUrl = new Result<ClientUrl>();
        session.getClientUrl(clientUrl);
        // Each client URL ends with the room id under /visitor/ and /share/.
        assertTrue(clientUrl.await().value.getEducVisitorUrl().endsWith("/visitor/read-1"));
        assertTrue(clientUrl.value.getModVisitorShareUrl().endsWith("/share/read-1"));

        // Without the mode flag there is one CDN, and its play URLs name node0 with the room id
        // and quality. With the flag there are two CDNs.
        VideoQualityUrl single = videoUrl(session, false);
        assertEquals(1, single.getCdnCount());
        assertTrue(single.getOriginal().getPlayUrl().endsWith("/node0/read-1_original"));
        assertTrue(single.getLow().getPlayUrl().endsWith("/node0/read-1_low"));
        assertEquals(2, videoUrl(session, true).getCdnCount());
    }

    @Test
    public void writesReachTheService() {
        GLRoomSession session = StandIn.session("write-1", StandIn.HOST, "ann", 0);

        Result<Void> status = new Result<Void>();
        // STARTED is stored as its ordinal, 1, which service.recordingStatus reads back.
        session.setLiveStatus(LiveStatus.STARTED, status);
        assertEquals(Code.SUCCESS, (int) status.await().code);
        assertEquals(1, service.recordingStatus("write-1"));

        Result<Void> time = new Result<Void>();
        // Each write is checked by reading the first record the service stored for the room, with
        // start and end in the order they were passed.
        session.setRecordingTime(1000, 2000, time);
        assertEquals(Code.SUCCESS, (int) time.await().code);
        assertArrayEquals(new long[]{1000, 2000}, service.recordingTimes("write-1").get(0));

        Result<Void> record = new Result<Void>();
        session.addPlayRecord(3000, 4000, record);
        assertEquals(Code.SUCCESS, (int) record.await().code);
        assertArrayEquals(new long[]{3000, 4000}, service.playRecords("write-1").get(0));
    }

    /**
     * Blocks until auth answers, asserts the expected code and returns the token, which is null on
     * failure.
     */
    private static AuthToken auth(GLRoomSession session, int code) {
        Result<AuthToken> result = new Result<AuthToken>();
        session.auth(result);
        assertEquals(code, (int) result.await().code);
        return result.value;
    }

    /**
     * Blocks until getVideoUrl answers, and fails the test unless the code is SUCCESS.
     */
    private static VideoQualityUrl videoUrl(GLRoomSession session, boolean modeFlag) {
        Result<VideoQualityUrl> result = new Result<VideoQualityUrl>();
        session.getVideoUrl(modeFlag, result);
        assertEquals(Code.SUCCESS, (int) result.await().code);
        return result.value;
    }
}
