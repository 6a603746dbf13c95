/*
 * Runs ExampleActivity as a program and turns its outcome into an exit code. main hands the inner
 * Host test to JUnitCore, so the Robolectric runner provides the Android environment. Host starts
 * its own LiveService with one bound app and one room whose recording status is 1, then points
 * GLConfig's URLs at it. It builds the activity with an intent naming that app and room, and
 * drives the main looper until the activity has logged a connection, a sent text and a member
 * count, or until 30 s pass. The logs are printed and everything is torn down before the result is
 * judged.
 */
package com.taldelor.live.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taldelor.live.core.GLConfig;

import java.time.Duration;

import livestub.LiveService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs ExampleActivity with Robolectric as its Android host, against the stand-ins from stubs/:
 * the live service with one app and one live room, its streams and the native engine's
 * stand-in. It prints what the activity logged and ends with success once the player has
 * connected and the chat has answered.
 */
public final class ExampleLauncher {
    private static final long TIMEOUT_MS = 30000;

    public static void main(String[] args) {
        // Each failure's message is printed before the overall verdict, and the exit status is 0
        // only when the run succeeded.
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getMessage()));
        System.out.println(result.wasSuccessful() ? "SUCCESS" : "FAILURE");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void run() throws Exception {
            LiveService service = LiveService.start();
            service.addApp("example-app", "example-secret", "example-company", true);
            service.addRoom("example-app", "example-room", "host-password", "viewer-password", 1);
            // The URLs are set before the activity is built, because GLCore.registerApp in
            // onCreate reads them.
            GLConfig.routeUrl = GLConfig.logUrl = GLConfig.webApiUrl = service.baseUrl();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.APP_KEY, "example-app")
                    .putExtra(ExampleActivity.ACCESS_SECRET, "example-secret")
                    .putExtra(ExampleActivity.COMPANY_ID, "example-company")
                    .putExtra(ExampleActivity.ROOM_ID, "example-room")
                    .putExtra(ExampleActivity.PASSWORD, "viewer-password")
                    .putExtra(ExampleActivity.NICKNAME, "viewer");
            // setup() takes the activity through create, start and resume, so authentication is
            // already under way when the loop below begins.
            ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();

            // The deadline is wall-clock time; each pass also moves the looper's clock on by 100
            // ms and sleeps 10 ms, so network threads can answer.
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!(logged("onPlayerConnected") && logged("text sent") && logged("member count"))
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
                System.out.println(item.msg);
            }
            // Destroying the activity releases player and chat before the service stops, so no
            // connection is left open to a stopped service.
            activity.pause().stop().destroy();
            service.stop();
            // The check comes after the teardown, so logs are printed and the service is stopped
            // whether the run passes or fails.
            if (!(logged("onPlayerConnected") && logged("text sent") && logged("member count"))) {
                throw new AssertionError("no connection and chat replies within " + TIMEOUT_MS + " ms");
            }
        }

        /**
         * Matches on the start of each message logged under the activity's tag.
         */
        private static boolean logged(String prefix) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
                if (item.msg.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
