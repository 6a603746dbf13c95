/*
 * Request methods that a GLRoomSession delegates to. Each method reads what it needs from the
 * session and delivers a typed response through the callback.
 */
package com.taldelor.live.core;

import com.taldelor.live.core.api.response.AuthTokenResponse;
import com.taldelor.live.core.api.response.ClientUrlResponse;
import com.taldelor.live.core.api.response.LiveContextResponse;
import com.taldelor.live.core.api.response.ServerTimeResponse;
import com.taldelor.live.core.api.response.ServerTimeResponseV2;
import com.taldelor.live.core.api.response.VideoQualityUrlResponse;
import com.taldelor.live.core.model.LiveStatus;

interface RoomSessionApi {
    /**
     * Builds its request from the session's room id, password and nickname rather than an existing
     * token.
     */
    void auth(GLRoomSession session, ApiCallback<AuthTokenResponse> callback);

    void getClientUrl(GLRoomSession session, ApiCallback<ClientUrlResponse> callback);

    void getLiveContext(GLRoomSession session, ApiCallback<LiveContextResponse> callback);

    /**
     * modeFlag picks between two video modes and is passed through unchanged.
     */
    void getVideoUrl(GLRoomSession session, boolean modeFlag, ApiCallback<VideoQualityUrlResponse> callback);

    void setLiveStatus(GLRoomSession session, LiveStatus playerStatus, ApiCallback<ServerTimeResponseV2> callback);

    void setRecordingTime(GLRoomSession session, long startDate, long endDate, ApiCallback<ServerTimeResponse> callback);

    void addPlayRecord(GLRoomSession session, long startPlayTime, long endPlayTime, ApiCallback<ServerTimeResponse> callback);
}
