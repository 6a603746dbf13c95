/*
 * Joins a room as a viewer and logs each result under TAG, the tag ExampleLauncher reads. onCreate
 * registers the app from the intent's extras, creates a session and authenticates it. Only a 200
 * reply starts the chat and the player, and the chat sends its text and member-count request only
 * after its own login answers. onDestroy releases whichever of player and chat were started, then
 * destroys the session.
 */
package com.taldelor.live.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.taldelor.live.chat.GLChatSession;
import com.taldelor.live.core.GLCore;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.player.GLPlayer;
import com.taldelor.live.player.GLRoomPlayer;
import com.taldelor.live.player.GLSurfaceView;

/**
 * A viewer's screen: it joins a room through the SDK, chats and plays the room's video in a
 * GLSurfaceView, logging each result under the tag "Example". The intent's extras name the app
 * and the room.
 */
public class ExampleActivity extends Activity implements GLRoomPlayer.Listener {
    /**
     * ExampleLauncher matches log lines by their start, so the prefixes "onPlayerConnected", "text
     * sent" and "member count" must not change.
     */
    public static final String TAG = "Example";
    /**
     * The extra keys are shared with ExampleLauncher, which fills the intent with them.
     */
    public static final String APP_KEY = "appKey";
    public static final String ACCESS_SECRET = "accessSecret";
    public static final String COMPANY_ID = "companyId";
    public static final String ROOM_ID = "roomId";
    public static final String PASSWORD = "password";
    public static final String NICKNAME = "nickname";

    private GLSurfaceView videoView;
    private GLRoomSession session;
    private GLChatSession chat;
    private GLRoomPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new GLSurfaceView(this);
        setContentView(videoView);

        // The intent must carry extras; getExtras() returning null would throw here.
        Bundle extras = getIntent().getExtras();
        // Registration comes before createSession, so the session is built against the registered
        // app.
        GLCore.registerApp(this, extras.getString(APP_KEY), extras.getString(ACCESS_SECRET),
                extras.getString(COMPANY_ID));
        session = GLCore.createSession(extras.getString(ROOM_ID), extras.getString(PASSWORD),
                extras.getString(NICKNAME), RoomIdType.TALDELOR);
        // Any code other than 200 is only logged, which leaves chat and player null for onDestroy
        // to skip.
        session.auth((code, token) -> {
            Log.i(TAG, "auth: " + code + (token == null ? "" : ", role " + token.getRole()));
            if (code == 200) {
                startChat();
                startPlayer();
            }
        });
    }

    private void startChat() {
        chat = new GLChatSession(session);
        // sendText and getRoomMemberCount run inside the login callback, because they need a
        // logged-in chat.
        chat.login(login -> {
            Log.i(TAG, "chat login: " + login.getCode() + ", account " + login.getAccount()
                    + ", nickname " + login.getNickname());
            chat.sendText("hello from the example", ack -> Log.i(TAG, "text sent: " + ack.getCode()));
            chat.getRoomMemberCount(ack -> Log.i(TAG, "member count: " + ack.getCount()));
        });
    }

    private void startPlayer() {
        // The listener and surface are set before play(), so the first connection and its frames
        // are not missed.
        player = new GLRoomPlayer(session);
        player.setListener(this);
        player.setSurfaceView(videoView);
        player.play();
    }

    @Override
    protected void onDestroy() {
        // player and chat stay null when authentication failed or had not answered before the
        // activity was destroyed.
        if (player != null) {
            player.release();
        }
        if (chat != null) {
            chat.release();
        }
        // The session exists from onCreate on, so it is destroyed even when authentication failed.
        GLCore.destroySession(session);
        super.onDestroy();
    }

    @Override
    public void onPlayerConnected(GLPlayer player) {
        // The connection line is logged with this prefix, which is one of the three the launcher
        // waits for.
        Log.i(TAG, "onPlayerConnected: connection time " + player.getConnectionTime() + " ms, bitrate "
                + player.getBps() + " kbps, " + player.getUrl());
    }

    @Override
    public void onPlayerDisconnected(GLPlayer player) {
        Log.i(TAG, "onPlayerDisconnected");
    }

    @Override
    public void onPlayerReconnecting(GLPlayer player) {
        Log.i(TAG, "onPlayerReconnecting");
    }

    @Override
    public void onPlayerStatusUpdate(GLPlayer player) {
    }

    @Override
    public void onPlayerError(GLPlayer player, int code) {
        Log.i(TAG, "onPlayerError: " + code);
    }

    @Override
    public void onLiveStateChanged(GLRoomPlayer player, GLRoomPlayer.LiveState liveState) {
        Log.i(TAG, "onLiveStateChanged: " + liveState);
    }
}
