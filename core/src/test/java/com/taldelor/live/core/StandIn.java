package com.taldelor.live.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.RoomIdType;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import livestub.LiveService;

import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in live service that every test of a JVM shares (GLConfig keeps its addresses and
 * tokens in static fields), and the waits that run the paused main looper meanwhile.
 */
public final class StandIn {
    public static final String APP = "app-1";
    public static final String SECRET = "secret-1";
    public static final String COMPANY = "company-1";
    public static final String HOST = "host-pw";
    public static final String VIEWER = "viewer-pw";

    private static LiveService service;
    /**
     * Room ids already added. session() adds each room once per JVM, since the service persists
     * across tests.
     */
    private static final Set<String> rooms = new HashSet<String>();

    /** Starts the stand-in once, registers the app with it and points GLConfig's URLs at it. */
    public static synchronized LiveService service() {
        // Synchronized so concurrent callers can't start two services.
        if (service == null) {
            try {
                service = LiveService.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            service.addApp(APP, SECRET, COMPANY, true);
            // The chained assignment points the route, log and web API addresses at the same local
            // base URL.
            GLConfig.routeUrl = GLConfig.logUrl = GLConfig.webApiUrl = service.baseUrl();
        }
        return service;
    }

    /** Forgets the addresses and the token that GLConfig keeps, as a fresh start of the app. */
    public static void reset() {
        GLConfig.apiUrl = null;
        GLConfig.authToken = null;
        GLConfig.serverUrl = null;
    }

    /** Registers the app as an app's start does. */
    public static LiveService register() {
        LiveService s = service();
        GLCore.registerApp(RuntimeEnvironment.getApplication(), APP, SECRET, COMPANY);
        return s;
    }

    /**
     * A session of a user in a room of the app, authenticated with the given password; the room
     * is registered with its first user.
     */
    public static GLRoomSession session(String roomId, String password, String nickName, int recordingStatus) {
        if (rooms.add(roomId)) {
            service().addRoom(APP, roomId, HOST, VIEWER, recordingStatus);
        }
        GLRoomSession session = GLCore.createSession(roomId, password, nickName, RoomIdType.TALDELOR);
        Result<AuthToken> auth = new Result<AuthToken>();
        session.auth(auth);
        // Waits for the auth reply but ignores its code. With a wrong password the returned
        // session stays unauthenticated.
        auth.await();
        return session;
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        // Robolectric's paused main looper runs posted work only when idled. Moving its clock 100
        // ms also fires delayed messages that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // The short real sleep lets background threads, such as network calls, make progress
            // between steps.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A callback's code and value. */
    public static final class Result<T> implements GLRoomSession.Callback<T>, GLConfig.Callback<T> {
        /**
         * Volatile because the callback may arrive on another thread while await polls.
         */
        public volatile Integer code;
        public volatile T value;

        @Override
        public void onFinish(int code, T value) {
            // The value is stored before the code, since await treats a non-null code as done and
            // then reads the value.
            this.value = value;
            this.code = code;
        }

        @Override
        public void onCallback(T value, int code) {
            // GLConfig passes the value first and GLRoomSession passes the code first; both end up
            // in onFinish.
            onFinish(code, value);
        }

        public Result<T> await() {
            StandIn.await(() -> code != null);
            return this;
        }
    }
}
