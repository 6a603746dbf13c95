/*
 * Tests that room-scoped web requests submitted through the task executor reach the LiveService,
 * and that they end with status 401 and an invalid session when the method's token or the token
 * renewal is refused. Each test registers a fresh service in setUp and adds its own room through
 * session(). It then drives requests through submit(), which waits for the callback and checks
 * that it ran on the main looper. The assertions read call counts and stored room state back from
 * the service.
 */
package com.taldelor.live.core.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.taldelor.live.core.GLCore;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.StandIn;
import com.taldelor.live.core.api.task.TaskExecutor;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.core.web.http.Response;
import com.taldelor.live.core.web.request.RoomScopeRequest;
import com.taldelor.live.core.web.request.SetLiveStatus;
import com.taldelor.live.core.web.request.SetRecordingTime;
import com.taldelor.live.core.web.response.BaseResponse;
import com.taldelor.live.core.web.response.SetLiveStatusResponse;

import java.util.concurrent.atomic.AtomicReference;

import livestub.LiveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomScopeRequestTest {
    private LiveService service;

    @Before
    public void setUp() {
        service = StandIn.register();
    }

    @Test
    public void setLiveStatusRenewsTheTokenFirst() {
        GLRoomSession session = session("web-1", StandIn.HOST, RoomIdType.TALDELOR);
        // The count is taken after the session exists, so the later check sees only the one
        // renewal that this submit makes: tokens + 1.
        int tokens = service.calls("AccessToken");

        assertEquals(200, submit(session, new SetLiveStatus(30, LiveStatus.STARTED), new SetLiveStatusResponse()));
        assertEquals(tokens + 1, service.calls("AccessToken"));
        assertTrue(session.isValid());
        // The service stores the STARTED status sent for this room as 1.
        assertEquals(1, service.recordingStatus("web-1"));
    }

    @Test
    public void setRecordingTimeInAThirdPartyRoom() {
        GLRoomSession session = session("web-2", StandIn.VIEWER, RoomIdType.THIRD);

        assertEquals(200, submit(session, new SetRecordingTime(10, 20), new BaseResponse()));
        assertTrue(session.isValid());
        // The first time pair stored for the room holds the two values 10 and 20 given to
        // SetRecordingTime, in that order.
        assertArrayEquals(new long[]{10, 20}, service.recordingTimes("web-2").get(0));
    }

    @Test
    public void refusedTokenOfTheMethodMarksTheSessionInvalid() {
        GLRoomSession session = session("web-3", StandIn.HOST, RoomIdType.TALDELOR);
        assertEquals(200, submit(session, new SetLiveStatus(30, LiveStatus.STARTED), new SetLiveStatusResponse()));

        // The first call succeeded with a valid token, so replacing the token makes only the
        // method call itself refused.
        session.setAccessToken("revoked");
        assertEquals(401, submit(session, new SetLiveStatus(30, LiveStatus.STOPPED), new SetLiveStatusResponse()));
        assertFalse(session.isValid());
        // The status is still 1 from the first call, so the refused STOPPED call changed nothing.
        assertEquals(1, service.recordingStatus("web-3"));
    }

    @Test
    public void refusedRenewalEndsTheCallUnsent() {
        // A wrong password makes token renewal fail, so the SetLiveStatus call count must not
        // grow.
        GLRoomSession session = session("web-4", "wrong", RoomIdType.TALDELOR);
        int sent = service.calls("SetLiveStatus");

        assertEquals(401, submit(session, new SetLiveStatus(30, LiveStatus.STARTED), new SetLiveStatusResponse()));
        assertEquals(sent, service.calls("SetLiveStatus"));
        assertFalse(session.isValid());
    }

    private GLRoomSession session(String roomId, String password, RoomIdType type) {
        service.addRoom(StandIn.APP, roomId, StandIn.HOST, StandIn.VIEWER, 0);
        return GLCore.createSession(roomId, password, "ann", type);
    }

    /** Submits the call as the core's requests are submitted; answers the status it called back with. */
    private static <T extends Response> int submit(GLRoomSession session, RoomScopeRequest<T> request, T response) {
        // The callback sets this, so a non-null value means the callback has run and names the
        // looper it ran on.
        AtomicReference<Looper> calledBackOn = new AtomicReference<Looper>();
        request.setSession(session);
        request.setCallback(reply -> calledBackOn.set(Looper.myLooper()));
        // The status is read from this same response instance after the callback.
        TaskExecutor.getInstance().submit(request, response);
        // Waits on the reference, since the callback may run after submit returns.
        StandIn.await(() -> calledBackOn.get() != null);
        assertSame(Looper.getMainLooper(), calledBackOn.get());
        return response.getStatus();
    }
}
