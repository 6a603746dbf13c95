package com.taldelor.live.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands room-scoped web requests the main thread's handler for their callbacks.
 */
public class GLRoomSessionFactory {
    /**
     * Created eagerly when the class loads, so every caller shares one handler.
     */
    private static final GLRoomSessionFactory instance = new GLRoomSessionFactory();

    /**
     * Main looper handler, so work posted here runs on the UI thread whatever thread posts it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static GLRoomSessionFactory getInstance() {
        return instance;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }
}
