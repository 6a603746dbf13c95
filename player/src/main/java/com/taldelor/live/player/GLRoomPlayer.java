/*
 * Plays a live room's stream without a caller-supplied URL. play first asks for the live state,
 * over the socket when socketAvailable is set and sending does not throw, otherwise over HTTP. On
 * STARTING it fetches per-quality CDN URLs from the room session, fills videoQualityStringMap and
 * availableVideoQualities, picks a quality and starts the player. A main-looper handler carries
 * two delayed messages: a live-state poll every 5 seconds while the broadcast is off, and a
 * connect timeout armed by each startPlayer. Data-source load results build reachableUrls, which
 * doReconnect reads to choose between reusing playUrl and fetching a new URL, and callbacks drop
 * their results once the player is RELEASED or the room session has changed.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.model.VideoUrl;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.player.a.StatusACK;
import com.taldelor.live.player.a.StatusReq;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.a.DataSourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**播放直播视频的功能类
 *
 * 仍然可以使用GLSurfaceView来显示视频图像{@link GLPlayer#setSurfaceView(GLSurfaceView)}
 *  
 * 视频质量{@link #setVideoQuality(VideoQuality)}
 */

public class GLRoomPlayer extends GLPlayer {
    private static final String TAG = GLRoomPlayer.class.getName();

    /**直播状态定义
     */
	public enum LiveState {
		/**直播已开启
		 */
		STARTING, 
		/**直播已结束
		 */
		STOPPED
	};

    /**
     * Message codes dispatched by PlayerHandler: a live-state poll and a connect timeout; stop and
     * release remove both from the queue.
     */
    private static final int MESSAGE_REFRESH_LIVE_STATE = 32;
    private static final int MESSAGE_TIMEOUT = 33;
    
    /**
     * 自动切换
     * 
     * @see #setAutoSwitchPlayUrl(boolean)
     */
    private boolean autoSwitchPlayUrl;

    /**
     * URLs whose last data-source load succeeded; a failed load removes the URL, and stop clears
     * the whole set.
     */
    private Set<String> reachableUrls;
    /**
     * Quality in use, set either by the URL-fetch callback or by setVideoQuality.
     */
    VideoQuality videoQuality;
    private int index;
    List<VideoQuality> availableVideoQualities;
    /**
     * Maps each quality offered by the last successful URL fetch to its play URL; setVideoQuality
     * can only switch to qualities present as keys here.
     */
    Map<VideoQuality, String> videoQualityStringMap;
    /**
     * Null until the first live-state reply after stop; setLiveState fires the start and stop
     * handlers only on a change between the two non-null states.
     */
    private LiveState liveState;
    /**
     * Connect timeout in seconds; startTimeout converts it to milliseconds.
     */
    private int connectTimeout;
    private Listener roomListener;
    /**
     * CDN node count from the last URL fetch, reset to 0 by stop; at 1 or below, neither
     * doReconnect nor switchToNextPlayUrl fetches a new URL.
     */
    int cdnCount;
    VideoQualityCallback videoQualityCallback;
    /**
     * Quality requested in play; the URL-fetch callback uses it when the fetched URLs include it,
     * otherwise the first available quality.
     */
    VideoQuality presetVideoQuality;

    /**注册回调{@link Listener}
     */
    @Override
    public void setListener(GLPlayer.Listener listener) {
        // The cast throws ClassCastException for a listener that implements only
        // GLPlayer.Listener, so callers must pass this class's Listener.
        roomListener = (Listener) listener;
    }

    @Override
    protected Listener getListener() {
        return roomListener;
    }

    /**某个Room的播放器
     *
     * @param roomSession 直播Room对应的session对象
     * @see GLRoomSession
     */
    public GLRoomPlayer(GLRoomSession roomSession) {
        // No URL is given to the parent; playback URLs come only from the room session once play
        // runs.
        super(null);
        setRoomSession(roomSession);
        mStatisticManager.setRoomSession(roomSession);
        // Defaults: automatic CDN switching on and a 10-second connect timeout.
        autoSwitchPlayUrl = true;
        connectTimeout = 10;
        reachableUrls = new HashSet<String>();
        videoQualityStringMap = new HashMap<VideoQuality, String>();
    }

    /**
     * 直播房间播放器，不能设置url
     * 
     * @param url
     */
    @Override
    public void setUrl(String url) {
        throw new UnsupportedOperationException("不能设置url");
    }

    /**
     * 播放某个清晰度的视频
     * 
     * @param videoQuality
     * @return true为有效，false为无效，请检查参数
     */
    public boolean play(VideoQuality videoQuality) {
        // A play already in progress is not restarted and reports false.
        if (state == State.PREPARING) {
            return false;
        }

        // A missing or invalid session reports VERIFY_FAILED and starts nothing.
        if (roomSession == null || !roomSession.isValid()) {
            postError(Code.VERIFY_FAILED);
            return false;
        } else {
            // stop resets playUrl, the CDN count, the quality list and pending messages, so after
            // the live-state check tryToStartPlayer sees an empty playUrl and fetches fresh URLs.
            stop();
            super.play();
            this.presetVideoQuality = videoQuality;
            requestLiveState(new LiveStateCallback() {
                // Captures the session at request time so that a reply arriving after the session
                // was replaced is ignored.
                private GLRoomSession session = roomSession;

                @Override
                public void onResult(int code, LiveState state) {
                    if (GLRoomPlayer.this.state == State.RELEASED) {
                        return;
                    }

                    if (code == Code.SUCCESS) {
                        // The reply is applied only if the player is still PREPARING for the same
                        // session.
                        if (GLRoomPlayer.this.state == State.PREPARING && session.equals(roomSession)) {
                            TaldelorLog.e(TAG, "live state is " + state);
                            setLiveState(state);

                            // With the broadcast off, the player stops, reports
                            // LIVE_NOT_STARTTEDYET and polls again in 5 seconds until a poll sees
                            // STARTING.
                            if (state == LiveState.STOPPED) {
                                stopPlayer();
                                postError(Code.LIVE_NOT_STARTTEDYET);
                                postRefreshLiveState(false);
                            } else {
                                tryToStartPlayer();
                            }
                        }

                    } else {
                        TaldelorLog.e(TAG, "get live state failed");
                        // A failed state query ends this attempt with GET_LIVE_STATE_FAILED;
                        // nothing is scheduled to retry it.
                        stopPlayer();
                        postError(Code.GET_LIVE_STATE_FAILED);
                    }
                }

            });
            return true;
        }
    }

    /**
     * 播放
     * 
     * @return true为有效，false为无效，请检查参数
     * @see GLPlayer#play()
     */
    @Override
    public boolean play() {
        // Requests Original quality, which the URL-fetch callback replaces with the first offered
        // quality if the stream has no Original tier.
        return play(VideoQuality.Original);
    }

    @Override
    public void stop() {
        // After release there is nothing left to stop.
        if (state == State.RELEASED)
            return;
        super.stop();
        // After the parent stop, every per-broadcast value is reset (live state, queued poll and
        // timeout messages, reachable URLs, CDN count, quality list, playUrl) so the next play
        // starts from a fresh state query and URL fetch.
        liveState = null;
        handler.removeCallbacksAndMessages(null);
        stopRefreshLiveState();
        reachableUrls.clear();
        cdnCount = 0;
        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }
        playUrl = null;
    }

    @Override
    public void release() {
        super.release();
        setVideoQuality(null);
        setRoomSession(null);

        if (reachableUrls != null) {
            reachableUrls.clear();
            reachableUrls = null;
        }

        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }

        if (videoQualityStringMap != null) {
            videoQualityStringMap.clear();
            videoQualityStringMap = null;
        }

        // Removes any queued poll or timeout before dropping the handler; socket replies check for
        // a null handler and are discarded.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

    /**只需要监听{@link GLPlayer.Listener#onPlayerPrepared(GLPlayer)}和{@link Listener#onLiveStateChanged(GLRoomPlayer, LiveState)}
     * 
     * @see GLPlayer.Listener
     */
    public static interface Listener extends GLPlayer.Listener {
        /**
         * 直播状态发生变化
         * 
         * @param liveState 当前直播状态
         */
        public void onLiveStateChanged(GLRoomPlayer player, LiveState liveState);
    }

    /**
     * 暂停播放后调用恢复播放
     */
    @Override
    public void onResume() {
        // Reconnects only when the last known live state is STARTING; with STOPPED or no state
        // yet, nothing restarts here.
        if (liveState == LiveState.STARTING) {
            tryReconnect(true);
        }
    }

	public LiveState getLiveState() {
		return liveState;
	}
	

    @Override
    protected void doReconnect() {
        if (getListener() != null) {
            getListener().onPlayerReconnecting(this);
        }
        // Reuses playUrl when its last load succeeded, when auto-switching is off or when there is
        // at most one CDN; otherwise it fetches a new URL with tryAccelerate true. Example:
        // cdnCount 3, auto-switch on, and playUrl removed from reachableUrls after a failed load,
        // so a new URL is fetched.
        if (reachableUrls.contains(playUrl) || !autoSwitchPlayUrl || cdnCount <= 1) {
            startPlayer();
            return;
        }
        getPlayUrlAndStartPlay(true);
    }

    private void postRefreshLiveState(boolean immediately) {
        // At most one poll is queued at a time; a call while one is pending is ignored, and a
        // non-immediate poll fires after 5000 ms.
        if (handler.hasMessages(MESSAGE_REFRESH_LIVE_STATE))
            return;

        if (state == State.RELEASED)
            return;

        Message message = new Message();
        message.what = MESSAGE_REFRESH_LIVE_STATE;
        handler.sendMessageDelayed(message, immediately ? 0 : 5000);
    }

    private void stopRefreshLiveState() {
        handler.removeMessages(MESSAGE_REFRESH_LIVE_STATE);
    }

    /**切换清晰度
     * 
     * 已获取的清晰度是哪几种取决于当前直播间信号{@link #getAvailableVideoQualities()}
     * @param videoQuality
     * @see VideoQuality
     */
    public void setVideoQuality(VideoQuality videoQuality) {

        // Choosing the current quality again (null included when none is set) does nothing.
        if (videoQuality == this.videoQuality) {
            return;
        }
        String url = videoQualityStringMap.get(videoQuality);
        // Only qualities from the last URL fetch can be selected; any other is logged and ignored.
        if (url == null) {
            TaldelorLog.e(TAG, "cannot find url for quality " + videoQuality);
            return;
        }

        // Switches by starting the player on the new URL, which also re-arms the connect timeout.
        playUrl = url;
        state = State.PREPARING;
        startPlayer();
        this.videoQuality = videoQuality;
    }
    
    public VideoQuality getVideoQuality() {
		return videoQuality;
	}

    /**获取允许观看的清晰度版本
     * 
     * 切换清晰度时以此为参考
     * @return
     * @see #setVideoQuality(VideoQuality)
     */
    public List<VideoQuality> getAvailableVideoQualities() {
        // Null before the first successful URL fetch and again after stop or release.
        return availableVideoQualities;
    }

    /**获取允许观看的清晰度版本回调接口
     *   
     */
    public static interface VideoQualityCallback {
        /**获取允许观看的清晰度版本回调接口
         * 
         * @param videoQuality
         * @see #getAvailableVideoQualities()
         */
        public void onGetVideoQualities(List<VideoQuality> videoQuality);
    }

    /**
     * 设置视频清晰度回调
     * 
     * @param callback
     */
    public void setVideoQualityCallback(VideoQualityCallback callback) {
        videoQualityCallback = callback;
    }

    /**直播状态自动切换CDN的服务器地址
     * 
     * @param autoSwitch true为自动切换，false为不自动切换，默认值为true
     * @see GLRoomSession#getVideoUrl()
     */
    public void setAutoSwitchPlayUrl(boolean autoSwitch) {
        this.autoSwitchPlayUrl = autoSwitch;
    }

    public boolean isAutoSwitchPlayUrl() {
        return autoSwitchPlayUrl;
    }

    /**播放器立即切换到下一个CDN节点
     * 
     * @return true为有效，false为无效，请检查参数
     */
    public boolean switchToNextPlayUrl() {
        // Refused when there is one CDN or none, and after release.
        if (cdnCount <= 1 || state == State.RELEASED) {
            return false;
        } else {
            stopPlayer();
            // PREPARING is set before the fetch because the fetch callback starts the player only
            // in that state.
            state = State.PREPARING;
            getPlayUrlAndStartPlay(true);
            return true;
        }
    }

    private void tryToStartPlayer() {
        // An empty playUrl means nothing was fetched since the last stop, so URLs are fetched with
        // tryAccelerate following the auto-switch setting; otherwise the current URL is restarted.
        if (TextUtils.isEmpty(playUrl)) {
            // 首次启动
            getPlayUrlAndStartPlay(autoSwitchPlayUrl);
        } else {
            startPlayer();
        }
    }

    @Override
    protected void startPlayer() {
        super.startPlayer();
        // Every start arms the connect timeout; a data-source load or stopPlayer cancels it.
        startTimeout();
    }

    @Override
    protected void stopPlayer() {
        super.stopPlayer();
        stopTimeout();
    }

    private void startTimeout() {
        // The long literal keeps the product in milliseconds as a long; the default of 10 seconds
        // gives 10000 ms.
        handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, connectTimeout * 1000L);
    }

    private void stopTimeout() {
        handler.removeMessages(MESSAGE_TIMEOUT);
    }

    private void setLiveState(LiveState newState) {
        // Only STOPPED to STARTING runs onLiveStart and only STARTING to STOPPED runs onLiveStop;
        // from null the new state is just stored, which is why play handles the first reply
        // itself.
        if (liveState == LiveState.STOPPED && newState == LiveState.STARTING) {
            liveState = newState;
            onLiveStart();
        } else if (liveState == LiveState.STARTING && newState == LiveState.STOPPED) {
            liveState = newState;
            onLiveStop(true);
        } else {
            liveState = newState;
        }
    }

    private void getPlayUrlAndStartPlay(final boolean tryAccelerate) {
        // 使用cdn拉流
        roomSession.getVideoUrl(tryAccelerate, new GLRoomSession.Callback<VideoQualityUrl>() {
            @Override
            public void onFinish(final int code, final VideoQualityUrl urls) {
                if (state == State.RELEASED) {
                    return;
                }

                if (code == Code.SUCCESS) {
                    // This count governs later reconnects and switchToNextPlayUrl.
                    cdnCount = urls.getCdnCount();
                    if (availableVideoQualities == null) {
                        availableVideoQualities = new ArrayList<VideoQuality>();
                    }
                    availableVideoQualities.clear();

                    videoQualityStringMap.clear();

                    VideoUrl url = urls.getOriginal();
                    if (url != null) {
                        availableVideoQualities.add(VideoQuality.Original);
                        videoQualityStringMap.put(VideoQuality.Original, url.getPlayUrl());
                    }

                    url = urls.getHigh();
                    if (url != null) {
                        availableVideoQualities.add(VideoQuality.High);
                        videoQualityStringMap.put(VideoQuality.High, url.getPlayUrl());
                    }

                    url = urls.getMedium();
                    if (url != null) {
                        availableVideoQualities.add(VideoQuality.Medium);
                        videoQualityStringMap.put(VideoQuality.Medium, url.getPlayUrl());
                    }

                    url = urls.getLow();
                    if (url != null) {
                        availableVideoQualities.add(VideoQuality.Low);
                        videoQualityStringMap.put(VideoQuality.Low, url.getPlayUrl());
                    }

                    if (videoQualityCallback != null) {
                        videoQualityCallback.onGetVideoQualities(availableVideoQualities);
                    }

                    // preset video quality
                    if (videoQualityStringMap.containsKey(presetVideoQuality)) {
                        videoQuality = presetVideoQuality;
                    } else {
                        videoQuality = availableVideoQualities.get(0);
                    }

                    // The URL is started only while PREPARING; in any other state the fetch just
                    // refreshes the quality data.
                    if (state == State.PREPARING) {
                        playUrl = videoQualityStringMap.get(videoQuality);
                        startPlayer();
                    }

                } else {
                    // A failed fetch reports GET_LIVE_URL_FAILED; no retry is scheduled here.
                    postError(Code.GET_LIVE_URL_FAILED);
                }

            }
        });
    }
    

    /**
     * Receives a result code and a live state; the state is null on failure or for a status other
     * than 0 or 1.
     */
    interface LiveStateCallback {
        void onResult(int code, LiveState liveState);
    }

    private void requestLiveState(final LiveStateCallback callback) {
        // Prefers the socket when socketAvailable is set, falling back to HTTP only if sending
        // throws; failures reported later through onFailure reach the callback as FAILED instead.
        if (socketAvailable) {
            try {
                getLiveStateUsingSocket(callback);
                return;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        getLiveStateUsingHttp(callback);
    }

    private void getLiveStateUsingSocket(final LiveStateCallback callback) {
        TaldelorLog.d(TAG, "getLiveStateUsingSocket");
        if (mSocket == null) {
            return;
        }

        final StatusReq emitPack = new StatusReq();

        mSocket.emitPacket(emitPack, new SocketIOClient.SocketClientCallback<StatusACK>() {
            @Override
            public void onSuccess(SocketIOClient client, StatusACK packet) {
                // A status other than 0 or 1 leaves the state null while still reporting SUCCESS,
                // and setLiveState then stores null.
                LiveState state = null;
                // 0：直播已结束，1：直播中
                int status = packet.getStatus();
                if (status == 0) {
                    state = LiveState.STOPPED;
                } else if (status == 1) {
                    state = LiveState.STARTING;
                }
                // release() clears the handler; a reply that comes after it is dropped.
                final Handler handler = GLRoomPlayer.this.handler;
                if (callback != null && handler != null) {
                    final LiveState liveState = state;
                    // Posting moves the result onto the main looper, where the handler messages
                    // also run.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(Code.SUCCESS, liveState);
                        }
                    });

                }

            }

            @Override
            public void onFailure(SocketIOClient client, int statusCode, String message) {
                final Handler handler = GLRoomPlayer.this.handler;
                if (callback != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // FAILED marks any socket failure, so callers treat it as any code
                            // other than SUCCESS.
                            callback.onResult(Code.FAILED, null);
                        }
                    });
                }
            }
        });
    }

    private void getLiveStateUsingHttp(final LiveStateCallback callback) {
        TaldelorLog.d(TAG, "getLiveStateUsingHttp");
        // Keeps the session used for the request so the reply can be compared with the current
        // one.
        final GLRoomSession session = roomSession;
        session.getLiveContext(new GLRoomSession.Callback<LiveContext>() {
            @Override
            public void onFinish(final int code, final LiveContext liveContext) {
                // A reply for a session that has since been replaced or released is dropped.
                if (session != roomSession) {
                    return;
                }

                if (callback != null) {
                    LiveState state = null;

                    if (liveContext != null) {
                        // 0：直播已结束，1：直播中
                        int recordingStatus = liveContext.getRecordingStatus();
                        if (recordingStatus == 0) {
                            state = LiveState.STOPPED;
                        } else if (recordingStatus == 1) {
                            state = LiveState.STARTING;
                        }
                    }
                    // Unlike the socket path, this calls back directly rather than through the
                    // handler, and passes the session's own result code through.
                    callback.onResult(code, state);
                }
            }
        });

    }

    private void onLiveStart() {
        // Stops polling, starts playback (reusing playUrl if set, fetching URLs otherwise) and
        // notifies the listener.
        stopRefreshLiveState();
        tryToStartPlayer();
        if (getListener() != null) {
            getListener().onLiveStateChanged(this, LiveState.STARTING);
        }
    }

    private void onLiveStop(boolean notifyListener) {
        // Clearing isPlay makes onTaldelorLiveInterruptDone ignore interruptions while the broadcast
        // is off.
        isPlay = false;

        // Stops the player and any reconnect, then resumes 5-second polling so that a restart of
        // the broadcast is noticed.
        stopPlayer();
        stopReconnect();

        postRefreshLiveState(false);
        if (getListener() != null && notifyListener) {
            getListener().onLiveStateChanged(this, LiveState.STOPPED);
        }
    }

    /**
     * Bound to the main looper, so polls, timeouts and posted socket replies all run on one
     * thread.
     */
    Handler handler = new PlayerHandler(Looper.getMainLooper());

    final class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_REFRESH_LIVE_STATE: {
                    // A SUCCESS reply while PREPARING for the same session updates the live state,
                    // which may start playback through onLiveStart, and a STOPPED reply queues the
                    // next poll. Any failed reply also queues one 5 seconds later. A SUCCESS reply
                    // outside PREPARING or for another session schedules nothing further.
                    requestLiveState(new LiveStateCallback() {

                        private GLRoomSession session = roomSession;

                        @Override
                        public void onResult(int code, LiveState liveState) {
                            if (GLRoomPlayer.this.state == State.RELEASED) {
                                return;
                            }

                            if (code == Code.SUCCESS) {
                                if (GLRoomPlayer.this.state == State.PREPARING && session.equals(roomSession)) {
                                    setLiveState(liveState);
                                    if (liveState == LiveState.STOPPED) {
                                        postRefreshLiveState(false);
                                    }
                                    TaldelorLog.d(TAG, "livestate " + liveState);
                                }
                            } else {
                                postRefreshLiveState(false);
                            }
                        }

                    });
                }
                    break;
                // Queued by startTimeout, connectTimeout seconds after the player starts, unless the
                // data source loads first. It stops the player, reports NETWORK_DISCONNECT and
                // reconnects.
                case MESSAGE_TIMEOUT: {
                    TaldelorLog.e(TAG, "connect timeout");
                    stopPlayer();
                    postError(Code.NETWORK_DISCONNECT);
                    tryReconnect(true);
                }
                    break;
            }
        }
    };

    /**
     * Native play, pause and stop events need no handling in the room player.
     */
    @Override
    public void onTaldelorLivePlay(TaldelorNotLivePlayingException error) {
    }

    @Override
    public void onTaldelorLivePause(TaldelorNotLivePlayingException error) {
    }

    @Override
    public void onTaldelorLiveStop() {
    }

    @Override
    public void onTaldelorLiveDataSourceLoaded(DataSourceException error) {
        super.onTaldelorLiveDataSourceLoaded(error);
        // Any load result, success or failure, cancels the connect timeout.
        stopTimeout();
        if (error != null) {
            // A failed load (a non-null exception) removes the URL, and a successful one adds it.
            // doReconnect reads this set to decide whether to reuse playUrl.
            reachableUrls.remove(playUrl);
        } else {
            reachableUrls.add(playUrl);
        }
    }

    @Override
    public void onTaldelorLiveInterruptDone() {
        if (!isPlay)
            return;

        // Works out whether the interruption was the broadcast ending. A STOPPED reply goes
        // through setLiveState, whose STARTING to STOPPED path stops playback and starts polling.
        // A failed query or a STARTING reply is treated as a network drop and reconnects, and a
        // SUCCESS reply with no state only clears liveState.
        requestLiveState(new LiveStateCallback() {

            @Override
            public void onResult(int code, LiveState liveState) {
                if (GLRoomPlayer.this.state == State.RELEASED) {
                    return;
                }

                if (code == Code.SUCCESS) {
                    setLiveState(liveState);
                }

                if (code != Code.SUCCESS || liveState == LiveState.STARTING) {
                    stopPlayer();
                    postError(Code.NETWORK_DISCONNECT);
                    tryReconnect(false);
                }

            }
        });

    }

}
