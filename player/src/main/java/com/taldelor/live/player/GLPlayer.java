/*
 * Drives one native live-stream engine through connect, play, reconnect and stop, and keeps a
 * separate socket.io session to a statistics server. play() sets the state to PLAYING and hands
 * the engine a URL, which DNSCache may have rewritten. The engine answers through
 * onTaldelorLiveDataSourceLoaded: success starts playback and a once-a-second status timer, while
 * failure queues a delayed reconnect. Reconnect and error messages go through a Handler on the
 * main looper, and status callbacks from the timer thread are posted to it as well. The fields
 * state and isPlay together decide whether a reconnect is allowed.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.LoginAck;
import com.taldelor.live.core.socketIO.packet.LoginReq;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StatisticManager;
import com.taldelor.live.player.nativelib.TaldelorLivePlayerSDK;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.a.DataSourceException;
import com.taldelor.live.player.nativelib.a.PlayerListener;

import java.util.Timer;
import java.util.TimerTask;

public class GLPlayer
    implements
    PlayerListener,
    SocketIOClient.Listener {
    private static final int MESSAGE_RECONNECT_PLAYER = 16;
    private static final int MESSAGE_ERROR = 17;

    static final String TAG = GLPlayer.class.getName();

    public static interface Listener {
        /**
         * 播放连接成功
         */
        void onPlayerConnected(GLPlayer player);

        /**
         * 播放断开
         */
        void onPlayerDisconnected(GLPlayer player);

        /**
         * 播放器尝试重新连接中
         */
        void onPlayerReconnecting(GLPlayer player);

        /**
         * 状态上报(每秒回调1次)
         */
        void onPlayerStatusUpdate(GLPlayer player);

        void onPlayerError(GLPlayer player, int code);
    }

    static final class State {
        //正在播放
        public final static int PLAYING = 1;
        //已停止状态
        public final static int STOPPED = 2;
        /**
         * Waiting for the live state or the play URL: the same state as PLAYING, which _play()
         * sets and in which the room player acts on those replies.
         */
        public final static int PREPARING = PLAYING;
        /**
         * Left by release(); late replies leave a released player alone.
         */
        public final static int RELEASED = 3;
    }

    /**
     * Delivers reconnect and error messages on the main thread via {@link PlayerHandler}
     */
    private Handler handler = new PlayerHandler(Looper.getMainLooper());
    /**
     * Native engine; null after release(), which is why most getters check it.
     */
    private TaldelorLivePlayerSDK player;
    protected String playUrl;
    /**
     * Only stop() sets STOPPED, which blocks tryReconnect; onStop() leaves the state alone, so
     * onResume() can bring playback back.
     */
    protected int state = State.STOPPED;
    /**
     * True only between a successful data-source load and the next stopPlayer(); tryReconnect
     * treats true as already playing.
     */
    protected boolean isPlay = false;
    /**
     * 静音标记
     */
    private boolean isMute = false;
    private Listener playerListener;
    protected GLRoomSession roomSession;
    /**
     * 播放connection time
     */
    private long connectionTime;

    /**
     * Last size reported by the engine, kept so that a surface view attached later gets the right
     * size; both are 0 until the first report.
     */
    private int videoWidth;
    private int videoHeight;

    private GLSurfaceView surfaceView;

    /**
     * watcher端统计服务器socket连接
     */
    protected SocketIOClient mSocket;
    /**
     * 标志watcher端统计服务器连接(socket)是否可用
     */
    protected boolean socketAvailable;

    /**
     * 登录统计服务器使用的access_token
     */
    protected String mAccessToken;

    protected StatisticManager mStatisticManager;

    /**
     * 播放器统计字段
     */
    private int mCounter;
    /**
     * Sum of per-second kbps samples for the current 60-sample window; neither this nor mCounter
     * is reset by stopStatusTimer, so a window can span play sessions.
     */
    private int mSumOfBps;
    private Timer mStatusTimer;

    public GLPlayer(String url) {
        if (!(this instanceof GLRoomPlayer)) {
            throw new UnsupportedOperationException("请联系技术支持人员");
        }

        mStatisticManager = new StatisticManager();
        player = new TaldelorLivePlayerSDK(null);
        // 初始化播放引擎
        player.TaldelorLiveInit();

        playUrl = url;
    }

    public void setUrl(String url) {
        if (!(this instanceof GLRoomPlayer)) {
            throw new UnsupportedOperationException("请联系技术支持人员");
        }
        playUrl = url;

        /** 预先解析播放地址的域名 */
        DNSCache.getInstance().refreshIP(url);
    }

    public String getUrl() {
        return playUrl;
    }

    public void setRoomSession(GLRoomSession roomSession) {
        this.roomSession = roomSession;
    }

    public GLRoomSession getRoomSession() {
        return roomSession;
    }

    public void setSurfaceView(GLSurfaceView surfaceView) {
        // Unlinks the old view first, so it no longer points at this player.
        if (this.surfaceView != null) {
            this.surfaceView.setLivePlayer(null);
        }

        this.surfaceView = surfaceView;

        if (this.surfaceView != null) {
            this.surfaceView.setLivePlayer(this);
            // Pushes the last known video size, which is 0x0 if the engine has not yet reported
            // one.
            this.surfaceView.setVideoSize(this.videoWidth, this.videoHeight);
        }
    }

    public GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void setMute(boolean flag) {
        this.isMute = flag;
        if (player == null)
            return;

        if (this.isMute) {
            player.mute();
        } else {
            player.unmute();
        }
    }

    public boolean isMute() {
        return this.isMute;
    }

    public boolean play() {
        if (state == State.PLAYING)
            return false;

        /** 如果用户解除绑定，则返回登录状态异常 */
        GLConfig.getAppToken(new GLConfig.Callback<AuthToken>() {

            @Override
            public void onCallback(AuthToken data, int code) {
                if (data == null || data.getUserStatus() == 0) {
                    if (code != Code.NETWORK_DISCONNECT) {
                        stop();
                        postError(Code.VERIFY_FAILED);
                    }
                }
            }
        });

        _play();

        return true;
    }

    protected void _play() {
        if (roomSession != null) {
            AuthToken authToken = roomSession.getAuthToken();
            if (authToken != null)
                mAccessToken = authToken.getAccessToken();
        }

        // Set before startPlayer so that onDataSourceLoaded, which checks for PLAYING, accepts the
        // load.
        state = State.PLAYING;
        startPlayer();
        trySendStatistic();
    }

    public void stop() {
        isPlay = false;
        // Setting STOPPED first makes any later tryReconnect return early; stopReconnect then
        // removes a reconnect that is already queued.
        state = State.STOPPED;
        stopPlayer();
        stopReconnect();
        logoutStatiServer();
    }

    /**
     * 结束某次播放，销毁播放器引擎
     */
    public void release() {
        this.stop();
        this.setListener(null);

        if (player != null) {
            player.destroy();
            player = null;
        }

        surfaceView = null;
        handler = null;
        state = State.RELEASED;
    }

    public void onResume() {
        // Restarts the engine right away only if the state is not STOPPED, playback is not running
        // (for example after onStop) and no reconnect is already queued.
        tryReconnect(true);
    }

    public void onStop() {
        if (state == State.RELEASED)
            return;
        stopPlayer();
        isPlay = false;
    }

    public void onDestroy() {
        stop();
    }

    public void setListener(Listener listener) {
        this.playerListener = listener;
    }

    public int getBps() {
        if (player == null)
            return 0;

        long bitrate = player.GetStreamBitrate();
        // Divides by 1000 and truncates, e.g. 1,234,567 becomes 1234.
        return (int) (bitrate / 1000);
    }

    public int getConnectionTime() {
        return (int) connectionTime;
    }

    public int getNumOfVideoBuffer() {
        if (player == null)
            return 0;

        return (int) player.GetVideoBufferCount();
    }

    public int getNumOfAudioBuffer() {
        if (player == null)
            return 0;

        return (int) player.GetAudioBufferCount();
    }

    public int getDelay() {
        if (player == null)
            return 0;
        return (int) player.GetStreamDelayTime();
    }

    protected Listener getListener() {
        return playerListener;
    }

    /**
     * 开始播放
     */
    protected void startPlayer() {
        // With no URL, the state stays as the caller set it but the engine is never started, so no
        // load callback follows.
        if (TextUtils.isEmpty(playUrl)) {
            TaldelorLog.e(TAG, "playUrl is empty!");
            return;
        }

        /* 开始统计加载时间 */
        mStatisticManager
            .beginLoadTimeStatistic(StatisticManager.LOAD_TYPE_PLAY,
                playUrl);

        TaldelorLog.d(TAG, "opening "+ playUrl);
        connectionTime = 0;

        /** 初始化播放源 */
        player.stop();
        // Gives the raw URL on a DNS cache miss and the CDN form otherwise; setUrl and stopPlayer
        // warm the cache for this.
        String url = DNSCache.getInstance()
            .getCdnUrl(playUrl);
        player.setListener(this);
        // The result arrives later through onTaldelorLiveDataSourceLoaded.
        player.setDataSource(url);
    }

    /**
     * 停止播放
     */
    protected void stopPlayer() {
        isPlay = false;
        // Not null-guarded; stop() and onStop() return early after release, when player is null.
        player.stop();

        /** 更新DNS缓存 */
        DNSCache.getInstance().refreshIP(playUrl);

        stopStatusTimer();

        /* 停止超时检测 */
        mStatisticManager
            .cancelLoadTimeStatistic(StatisticManager.LOAD_TYPE_PLAY,
                playUrl);
    }

    /**
     * 执行重连 正确时序：startPlayer->player.setListener->player.setDataSource->player.play
     */
    protected void doReconnect() {
        if (getListener() != null) {
            getListener().onPlayerReconnecting(GLPlayer.this);
        }
        /** 重新连接 */
        startPlayer();
    }

    /**
     * 尝试重新连接<br>
     *
     * @param immediate true马上重连 false五秒后重连
     */
    protected void tryReconnect(boolean immediate) {
        // Collapses repeated requests into one queued reconnect.
        if (handler.hasMessages(MESSAGE_RECONNECT_PLAYER))
            return;

        if (state == State.STOPPED)
            return;

        if (isPlay)
            return;

        // A reconnect counts as playing, so a load that completes afterwards is accepted by
        // onDataSourceLoaded.
        state = State.PLAYING;

        Message msg = new Message();
        msg.what = MESSAGE_RECONNECT_PLAYER;
        // With immediate false, the reconnect runs 5000 ms later on the main thread through
        // PlayerHandler.
        handler.sendMessageDelayed(msg, immediate ? 0 : 5 * 1000);
    }

    protected void stopReconnect() {
        handler.removeMessages(MESSAGE_RECONNECT_PLAYER);
    }

    private static final boolean DISABLE_URL_MODE = true;

    private void startStatusTimer() {
        if (mStatusTimer != null)
            return;

        mStatusTimer = new Timer();
        // Runs StatusTimerTask on the Timer's own thread right away and then every 1000 ms; the
        // null check keeps it to one timer.
        mStatusTimer.schedule(new StatusTimerTask(), 0, 1000);
    }

    private void stopStatusTimer() {
        if (mStatusTimer == null)
            return;

        mStatusTimer.cancel();
        mStatusTimer.purge();
        mStatusTimer = null;
    }

    protected void postError(int code) {
        // The error reaches the listener later, on the main thread, through PlayerHandler.
        Message msg = Message.obtain();
        msg.what = MESSAGE_ERROR;
        msg.arg1 = code;
        handler.sendMessage(msg);
    }

    final class PlayerHandler extends Handler {
        private GLPlayer owner = GLPlayer.this;

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_RECONNECT_PLAYER:
                    owner.doReconnect();
                    break;
                case MESSAGE_ERROR:
                    if (owner.getListener() != null)
                        owner.getListener().onPlayerError(owner, msg.arg1);
                    break;
                default:
                    ;
            }
        }
    }

    final class StatusTimerTask extends TimerTask {

        @Override
        public void run() {
            /** 没有播放则不执行统计 */
            if (!isPlay)
                return;

            int bps;
            // Each window holds 60 samples taken one second apart; on the 61st tick the average is
            // sent, e.g. samples summing to 90000 give bps 1500 over 60000 ms, and then that tick
            // starts the next window.
            if (mCounter == 60) {
                /* 计算平均bps */
                bps = mSumOfBps / mCounter;

                mStatisticManager.sendPlayerStatistic(bps, getDelay(),
                    getNumOfVideoBuffer(), 1000 * mCounter);

                /* 清空计数器 */
                mCounter = 0;
                mSumOfBps = 0;
            }

            ++mCounter;
            mSumOfBps += getBps();

            // The timer thread must not call the listener directly; the status callback is posted
            // to the main thread, unless release() has cleared the handler meanwhile.
            Handler handler = GLPlayer.this.handler;
            if (handler == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (getListener() != null) {
                        getListener().onPlayerStatusUpdate(GLPlayer.this);
                    }
                }
            });
        }

    }

    /**
     * Attaches the surface the video is rendered into
     *
     * @param surface a android surface (android.view.Surface)
     */
    protected void attachSurface(Surface surface) {
        if (player == null)
            return;

        player.attachTaldelorLiveSurface(surface);
    }

    protected void detachSurface() {
        if (player == null)
            return;

        player.stopTaldelorLiveRenderFrame();
    }

    /**
     * 播放器初始化完成，此时已可以启动播放，如果失败我们也要尝试重连
     */
    @Override
    public void onTaldelorLiveDataSourceLoaded(DataSourceException err) {

        // Records how long the load took and whether it succeeded, and keeps the elapsed time for
        // getConnectionTime.
        connectionTime = mStatisticManager.endLoadTimeStatistic(
            StatisticManager.LOAD_TYPE_PLAY, playUrl, err == null);

        if (err != null) {
            /** 连接错误，重新连接 */
            postError(Code.NETWORK_DISCONNECT);
            // A failed load retries after 5 seconds rather than at once.
            tryReconnect(false);
        } else {
            onDataSourceLoaded();
        }
    }

    protected void onDataSourceLoaded() {
        // A successful load cancels any reconnect that is still queued.
        stopReconnect();

        if (state == State.PLAYING) {
            isPlay = true;
            player.play();
            /* 静音设置 */
            setMute(isMute);

            startStatusTimer();

            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (getListener() != null) {
                        getListener().onPlayerConnected(GLPlayer.this);
                    }
                }
            });
        } else {
            // Covers a load that finishes after stop(), which shuts the engine down again instead
            // of playing.
            isPlay = false;
            this.stop();
        }
    }

    @Override
    public void onTaldelorLivePlay(
        TaldelorNotLivePlayingException error) {

    }

    public void onTaldelorLivePause(
        TaldelorNotLivePlayingException error) {

    }

    @Override
    public void onTaldelorLiveStop() {

    }

    @Override
    public void onTaldelorLiveInterruptDone() {
        // stopPlayer clears isPlay before tryReconnect runs; otherwise tryReconnect would see
        // playback as running and return.
        this.stopPlayer();
        this.postError(Code.NETWORK_DISCONNECT);
        this.tryReconnect(true);
    }

    @Override
    public void onGetVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        if (surfaceView != null) {
            surfaceView.setVideoSize(width, height);
        }
    }

    /**
     * get statiServers successfully and do the following<br>
     * 1. connect to one of the socket.io servers<br>
     * 2. auth accessToken, so the server can judge whether it<br>
     * is allowed to update statistics or not
     */
    protected void trySendStatistic() {
        if (socketAvailable) {
            return;
        }
        // A null or unbound global auth token stops playback with VERIFY_FAILED. Otherwise the
        // socket connects with the room session's token, re-authenticating first if that token is
        // missing or expired; with no room session, the global token is used.
        GLConfig.getServerUrl(null, new GLConfig.Callback<ServerUrl>() {

            @Override
            public void onCallback(final ServerUrl data, int code) {

                /** 用户没有绑定, 停止播放 */
                if (GLConfig.getAuthToken() == null
                    || GLConfig.getAuthToken().getUserStatus() == 0) {
                    stop();
                    postError(Code.VERIFY_FAILED);
                    return;
                }

                final String statiWebServer = data.getStatiWebServer();
                if (TextUtils.isEmpty(statiWebServer)) {
                    TaldelorLog.e(TAG, "get statiServers failed");
                    return;
                }

                if (roomSession != null) {
                    AuthToken authToken = roomSession.getAuthToken();

                    // The connection is made only after re-authentication succeeds; a failed auth
                    // leaves the statistics socket unconnected.
                    if (authToken == null || authToken.isExpired()) {
                        /** 不可用则尝试重新进教室 */
                        roomSession
                            .auth(new GLRoomSession.Callback<AuthToken>() {

                                @Override
                                public void onFinish(int code, AuthToken value) {
                                    if (code == Code.SUCCESS) {
                                        mAccessToken = value.getAccessToken();
                                    } else {
                                        TaldelorLog.e(TAG, "auth failed. " + code);
                                        return;
                                    }

                                    try {
                                        connectToStatisticServer(statiWebServer);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        return;
                    }
                }

                // Keeps a token already taken from the room session in _play or after
                // re-authentication.
                if(mAccessToken==null)
                    mAccessToken = GLConfig.getAuthToken().getAccessToken();

                try {
                    connectToStatisticServer(statiWebServer);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    final void connectToStatisticServer(String url) {
        // Any earlier socket is disconnected first, so this player holds at most one statistics
        // connection.
        socketAvailable = false;
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }

        mSocket = new SocketIOClient(url);
        mSocket.setListener(this);
        mSocket.connect();

        TaldelorLog.d(TAG, "connecting to socket: " + url);
    }

    protected void logoutStatiServer() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        // Clearing the flag lets the next _play connect and log in again.
        socketAvailable = false;
    }

    @Override
    public void onConnected(SocketIOClient socketClient) {
        LoginReq packet = new LoginReq();
        // The login uses whatever token trySendStatistic or _play stored; only a successful
        // acknowledgement marks the socket usable.
        packet.token = mAccessToken;

        mSocket.emitPacket(packet, new SocketIOClient.SocketClientCallback<LoginAck>() {
            @Override
            public void onSuccess(SocketIOClient socketClient, LoginAck response) {
                socketAvailable = true;
            }

            @Override
            public void onFailure(SocketIOClient socketClient, int reason, String msg) {
                socketAvailable = false;
            }
        });
    }

    @Override
    public void onConnectFailed(SocketIOClient socketClient) {
        socketAvailable = false;
    }

    @Override
    public void onDisconnected(SocketIOClient socketClient, String reason) {
        socketAvailable = false;
        TaldelorLog.d(TAG, "disconnect");
    }

    @Override
    public void onReconnecting(SocketIOClient socketClient) {

    }

    @Override
    public void onReconnectError(SocketIOClient socketClient, String message) {

    }

    @Override
    public void onForceLogout(SocketIOClient socketClient) {

    }

    @Override
    public void onReceiveNotify(SocketIOClient socketClient, BaseSocketNotify packet) {

    }
}
