/*
 * Checks two things for each web response class: that parse reads a successful JSON reply into its
 * getters, and that a reply of only status 401 leaves entity-backed getters null. One test method
 * walks the classes in turn. Each class gets a new instance before the failed reply is parsed.
 */
package com.taldelor.live.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.Role;
import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.core.web.response.AccessTokenResponse;
import com.taldelor.live.core.web.response.GetClientSdkResponse;
import com.taldelor.live.core.web.response.GetClientUrlsResponse;
import com.taldelor.live.core.web.response.GetIPResponse;
import com.taldelor.live.core.web.response.GetLiveContextResponse;
import com.taldelor.live.core.web.response.GetServerUrlResponse;
import com.taldelor.live.core.web.response.GetVideoUrlsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {
    /**
     * A refused reply has status 401 alone, with no entity, token or other field.
     */
    private static final String FAILED = "{\"status\":401}";

    @Test
    public void repliesAndFailedReplies() throws Exception {
        GLRoomSession session = new GLRoomSession("r", "pw", "ann", RoomIdType.TALDELOR);
        AccessTokenResponse token = new AccessTokenResponse();
        // The token response writes into the session given here. The asserts read the token and
        // role back from the session, not from the response.
        token.setSession(session);
        // The asserts expect role 1 to read as Role.HOST, and the session to count as valid right
        // after parsing.
        token.parse("{\"status\":200,\"accessToken\":\"t1\",\"expiresIn\":7200,\"role\":1}");
        assertEquals("t1", session.getAccessToken());
        assertEquals(Role.HOST, session.getAuthToken().getRole());
        assertTrue(session.isValid());
        // No session is set on this instance, so this also checks that a 401 parses without one
        // and leaves no auth token.
        AccessTokenResponse refused = new AccessTokenResponse();
        refused.parse(FAILED);
        assertEquals(401, refused.getStatus());
        assertNull(refused.getAuthToken());

        GetClientSdkResponse sdk = new GetClientSdkResponse();
        sdk.parse("{\"status\":200,\"entity\":{\"userId\":7,\"publishWinVersion\":3,\"publishWinDownUrl\":\"u\"}}");
        assertEquals(7, sdk.getUserId());
        assertEquals(3, sdk.getPublishWinVersion());
        assertEquals("u", sdk.getPublishWinDownUrl());
        sdk = new GetClientSdkResponse();
        sdk.parse(FAILED);
        assertNull(sdk.getPublishWinDownUrl());

        GetClientUrlsResponse urls = new GetClientUrlsResponse();
        // modVisitorShareUrl is left out of this entity, and only the two URLs given are checked.
        urls.parse("{\"status\":200,\"entity\":{\"modChatUrl\":\"c\",\"educVisitorUrl\":\"v\"}}");
        assertEquals("c", urls.getClientUrl().getModChatUrl());
        assertEquals("v", urls.getClientUrl().getEducVisitorUrl());
        urls = new GetClientUrlsResponse();
        urls.parse(FAILED);
        assertNull(urls.getClientUrl());

        GetIPResponse ip = new GetIPResponse();
        ip.parse("{\"ip\":\"10.0.0.5\"}");
        assertEquals(200, ip.getStatus());
        assertEquals("10.0.0.5", ip.getIp());
        ip = new GetIPResponse();
        ip.parse("{\"ip\":\"\"}");
        assertEquals(0, ip.getStatus());
        assertEquals("0.0.0.0", ip.getIp());

        GetLiveContextResponse context = new GetLiveContextResponse();
        context.parse("{\"status\":200,\"entity\":{\"publisherAccount\":\"p\",\"share\":\"s\","
                + "\"talkerAccount\":\"t\",\"recordingStatus\":1,\"playUserCount\":4}}");
        assertEquals("p", context.getLiveContext().getPublisherAccount());
        assertEquals("s", context.getLiveContext().getShare());
        assertEquals("t", context.getLiveContext().getTalkerAccount());
        assertEquals(1, context.getLiveContext().getRecordingStatus());
        assertEquals(4, context.getLiveContext().getPlayUserCount());
        context = new GetLiveContextResponse();
        context.parse(FAILED);
        assertNull(context.getLiveContext());

        GetServerUrlResponse server = new GetServerUrlResponse();
        // The two statistics keys get different values, so a getter that reads the other key fails
        // its assert.
        server.parse("{\"status\":200,\"entity\":{\"chatWebServer\":\"c\",\"statiWebServer\":\"s\","
                + "\"statusWebServer\":\"u\"}}");
        assertEquals("c", server.getChatWebServerUrl());
        assertEquals("s", server.getStatiWebServer());
        assertEquals("u", server.getStatusWebServer());
        server = new GetServerUrlResponse();
        server.parse(FAILED);
        assertNull(server.getChatWebServerUrl());

        GetVideoUrlsResponse video = new GetVideoUrlsResponse();
        // The entity has no flvUrl or quality lists; only the three URLs given are checked.
        video.parse("{\"status\":200,\"entity\":{\"uploadUrl\":\"up\",\"rtmpUrl\":\"rtmp\",\"httpUrl\":\"http\"}}");
        assertEquals("up", video.getUploadUrl());
        assertEquals("rtmp", video.getRtmpUrl());
        assertEquals("http", video.getHttpUrl());
        video = new GetVideoUrlsResponse();
        video.parse(FAILED);
        // Here the failed reply's status is checked as well as the null URL.
        assertEquals(401, video.getStatus());
        assertNull(video.getRtmpUrl());
    }
}
