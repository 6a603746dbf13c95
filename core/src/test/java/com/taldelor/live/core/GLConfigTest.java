/*
 * Checks GLConfig's app token and server URL lookups against the LiveService that StandIn.register
 * returns. Both setUp and tearDown register again and clear GLConfig.authToken, so a cached token
 * never carries over between tests. appToken turns the asynchronous getAppToken into a blocking
 * call through Result.await, and asserts the expected code.
 */
package com.taldelor.live.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.taldelor.live.core.StandIn.Result;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ServerUrl;

import livestub.LiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLConfigTest {
    private LiveService service;

    @Before
    public void setUp() {
        service = StandIn.register();
        // Clearing the static cache makes the next getAppToken ask the service.
        GLConfig.authToken = null;
    }

    @After
    public void tearDown() {
        StandIn.register();
        GLConfig.authToken = null;
    }

    @Test
    public void appTokenIsReusedUntilItExpires() {
        AuthToken token = appToken(Code.SUCCESS);
        assertEquals(1, token.getUserStatus());
        // A second request while the token is still valid returns the same object instead of
        // fetching a fresh one.
        assertSame(token, appToken(Code.SUCCESS));

        // A lifetime of 0 makes the cached token count as expired, so the next call must fetch one
        // with a different access token.
        token.setExpiresIn(0);
        AuthToken renewed = appToken(Code.SUCCESS);
        assertNotEquals(token.getAccessToken(), renewed.getAccessToken());
    }

    @Test
    public void unboundAppHasUserStatusZero() {
        // An app registered with its last flag false gets a token whose user status is 0 instead
        // of 1.
        service.addApp("unbound", "s", "c", false);
        GLCore.registerApp(RuntimeEnvironment.getApplication(), "unbound", "s", "c");
        assertEquals(0, appToken(Code.SUCCESS).getUserStatus());
    }

    @Test
    public void unknownAppGetsNoToken() {
        GLCore.registerApp(RuntimeEnvironment.getApplication(), "nobody", "s", "c");
        // An unknown app yields VERIFY_FAILED with a null value and leaves no token cached.
        assertNull(appToken(Code.VERIFY_FAILED));
        assertNull(GLConfig.getAuthToken());
    }

    @Test
    public void serverUrlsOfTheService() {
        // Cleared so that getServerUrl must query the service. Afterwards the no-argument getter
        // returns the same object that was cached.
        GLConfig.serverUrl = null;
        Result<ServerUrl> result = new Result<ServerUrl>();
        GLConfig.getServerUrl(null, result);
        ServerUrl url = result.await().value;

        assertEquals(Code.SUCCESS, (int) result.code);
        assertEquals(service.chat().url(), url.getChatWebServerUrl());
        assertEquals(service.statistics().url(), url.getStatiWebServer());
        assertNotNull(url.getStatusWebServer());
        assertSame(url, GLConfig.getServerUrl());
    }

    private AuthToken appToken(int code) {
        Result<AuthToken> result = new Result<AuthToken>();
        GLConfig.getAppToken(result);
        assertEquals(code, (int) result.await().code);
        return result.value;
    }
}
