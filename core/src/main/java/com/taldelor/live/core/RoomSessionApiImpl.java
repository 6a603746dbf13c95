/*
 * Turns each room-session call into a concrete request. Each method builds a request and attaches
 * the session's details, the caller's callback and a fresh response object. It then submits them
 * to the shared TaskExecutor, which fills the response and invokes the callback. Only auth reads
 * the room credentials directly; the other methods let the request pull what it needs from the
 * session through applySession.
 */
package com.taldelor.live.core;

import com.taldelor.live.core.api.request.BaseApiRequest;
import com.taldelor.live.core.api.request.ClientUrlsRequest;
import com.taldelor.live.core.api.request.EnterRoomRequest;
import com.taldelor.live.core.api.request.LiveContextRequest;
import com.taldelor.live.core.api.request.LiveStatusRequest;
import com.taldelor.live.core.api.request.PlayRecordRequest;
import com.taldelor.live.core.api.request.RecordingTimeRequest;
import com.taldelor.live.core.api.request.RoomTokenRequest;
import com.taldelor.live.core.api.request.VideoUrlsRequest;
import com.taldelor.live.core.api.response.AuthTokenResponse;
import com.taldelor.live.core.api.response.ClientUrlResponse;
import com.taldelor.live.core.api.response.LiveContextResponse;
import com.taldelor.live.core.api.response.ServerTimeResponse;
import com.taldelor.live.core.api.response.ServerTimeResponseV2;
import com.taldelor.live.core.api.response.VideoQualityUrlResponse;
import com.taldelor.live.core.api.task.TaskExecutor;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.RoomIdType;

final class RoomSessionApiImpl implements RoomSessionApi {
    /**
     * Taken from TaskExecutor's own singleton.
     */
    private TaskExecutor executor = TaskExecutor.getInstance();
    private static RoomSessionApi instance;

    private RoomSessionApiImpl() {}

    /**
     * Created on the first call and reused afterwards; every GLRoomSession gets this instance in
     * its constructor.
     */
    public static RoomSessionApi getInstance() {
        if (instance == null) {
            instance = new RoomSessionApiImpl();
        }
        return instance;
    }

    @Override
    public void auth(GLRoomSession session, ApiCallback<AuthTokenResponse> callback) {
        BaseApiRequest request;
        // THIRD room ids log in with RoomTokenRequest, and any other type, null included, uses
        // EnterRoomRequest; both take the same credential arguments.
        if (session.getRoomIdType() == RoomIdType.THIRD) {
            request = new RoomTokenRequest("room", session.getRoomId(), session.getPwd(), session.getNickName());
        } else {
            request = new EnterRoomRequest("room", session.getRoomId(), session.getPwd(), session.getNickName());
        }
        // setCallback and submit exist on BaseApiRequest, so the same two steps serve either
        // request type.
        request.setCallback(callback);
        // The same response type is used for both request types, so the session's auth sees one
        // result shape.
        AuthTokenResponse response = new AuthTokenResponse();
        executor.submit(request, response);
    }

    @Override
    public void getClientUrl(GLRoomSession session, ApiCallback<ClientUrlResponse> callback) {
        ClientUrlsRequest request = new ClientUrlsRequest();
        // Must run before submit so that the request carries the session's details when it is
        // sent.
        request.applySession(session);
        request.setCallback(callback);
        ClientUrlResponse response = new ClientUrlResponse();
        executor.submit(request, response);
    }

    @Override
    public void setLiveStatus(GLRoomSession session, LiveStatus liveStatus, ApiCallback<ServerTimeResponseV2> callback) {
        // The 30 is passed to the request constructor as given.
        LiveStatusRequest request = new LiveStatusRequest(30, liveStatus);
        request.applySession(session);
        request.setCallback(callback);
        ServerTimeResponseV2 response = new ServerTimeResponseV2();
        executor.submit(request, response);
    }

    @Override
    public void getVideoUrl(GLRoomSession session, boolean modeFlag, ApiCallback<VideoQualityUrlResponse> callback) {
        VideoUrlsRequest request = new VideoUrlsRequest();
        request.applySession(session);
        // The boolean becomes the mode number: true gives 2 and false gives 1.
        request.setMode(modeFlag ? 2 : 1);
        request.setCallback(callback);
        VideoQualityUrlResponse response = new VideoQualityUrlResponse();
        executor.submit(request, response);
    }

    @Override
    public void getLiveContext(GLRoomSession session, ApiCallback<LiveContextResponse> callback) {
        LiveContextRequest request = new LiveContextRequest();
        request.applySession(session);
        request.setCallback(callback);
        LiveContextResponse response = new LiveContextResponse();
        executor.submit(request, response);
    }


    @Override
    public void setRecordingTime(GLRoomSession session, long startDate, long endDate, ApiCallback<ServerTimeResponse> callback) {
        RecordingTimeRequest request = new RecordingTimeRequest(startDate, endDate);
        request.applySession(session);
        request.setCallback(callback);
        // A new response object per call, so overlapping requests never share a result.
        ServerTimeResponse response = new ServerTimeResponse();
        executor.submit(request, response);
    }

    @Override
    public void addPlayRecord(GLRoomSession session, long startPlayTime, long endPlayTime, ApiCallback<ServerTimeResponse> callback) {
        // Start and end times are passed through as given, with no ordering check here.
        PlayRecordRequest request = new PlayRecordRequest(startPlayTime, endPlayTime);
        request.applySession(session);
        request.setCallback(callback);
        ServerTimeResponse response = new ServerTimeResponse();
        executor.submit(request, response);
    }
}
