/*
 * Checks GLCore's app registration, its session cache and its debug-log switch. Sessions are
 * shared only when all their arguments match, and currentSession reports the cached one until
 * destroySession removes it.
 */
package com.taldelor.live.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.core.utils.TaldelorLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GLCoreTest {

    @Test
    public void registerAppLooksUpTheRoute() {
        StandIn.service();
        // apiUrl is cleared after the service exists and before register, so the await proves that
        // register fetched it again. The service's base URL equals it plus a trailing slash.
        GLConfig.apiUrl = null;
        StandIn.register();
        StandIn.await(() -> GLConfig.getApiUrl() != null);
        assertEquals(StandIn.service().baseUrl(), GLConfig.getApiUrl() + "/");
    }

    @Test
    public void sameCredentialsGiveTheSameSession() {
        StandIn.register();
        GLRoomSession session = GLCore.createSession("r", "pw", "ann", RoomIdType.TALDELOR);
        assertSame(session, GLCore.createSession("r", "pw", "ann", RoomIdType.TALDELOR));
        assertNotSame(session, GLCore.createSession("r", "pw", "ann", RoomIdType.THIRD));
        // ab with c and a with bc would read alike if simply joined, yet they must give different
        // sessions.
        assertNotSame(GLCore.createSession("ab", "c", "ann", RoomIdType.TALDELOR),
                GLCore.createSession("a", "bc", "ann", RoomIdType.TALDELOR));

        // Creating an existing session again keeps it as the current one.
        GLCore.createSession("r", "pw", "ann", RoomIdType.TALDELOR);
        assertSame(session, GLCore.currentSession());
        GLCore.destroySession(session);
        assertNull(GLCore.currentSession());
        assertNotSame(session, GLCore.createSession("r", "pw", "ann", RoomIdType.TALDELOR));
    }

    @Test
    public void debugLogSwitch() {
        // d while logging is off must write nothing, and e while it is on must write once, so
        // exactly one line carries the tag.
        GLCore.setDebugLogEnbaled(false);
        TaldelorLog.d("switch", "hidden");
        GLCore.setDebugLogEnbaled(true);
        TaldelorLog.e("switch", "shown");
        // Switched off again so that later tests start silent.
        GLCore.setDebugLogEnbaled(false);

        assertEquals(1, ShadowLog.getLogsForTag("switch").size());
        assertEquals("shown", ShadowLog.getLogsForTag("switch").get(0).msg);
    }
}
