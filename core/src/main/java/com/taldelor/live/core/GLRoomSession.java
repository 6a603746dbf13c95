/*
 * Represents one live room: its identity (room id, password, nickname and id type), the token won
 * by auth, and cached live context and client URLs. Every request method hands itself to the
 * shared RoomSessionApi and turns the raw response into a code plus a typed value for its
 * Callback. auth must succeed before the session counts as valid, and other code such as
 * GLConfig.getServerUrl checks that flag. destroy drops only the login, while release also drops
 * the API and caches, after which the request methods cannot be used.
 */
package com.taldelor.live.core;

import com.taldelor.live.core.api.response.AuthTokenResponse;
import com.taldelor.live.core.api.response.ClientUrlResponse;
import com.taldelor.live.core.api.response.LiveContextResponse;
import com.taldelor.live.core.api.response.ServerTimeResponse;
import com.taldelor.live.core.api.response.ServerTimeResponseV2;
import com.taldelor.live.core.api.response.VideoQualityUrlResponse;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ClientUrl;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.Role;
import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.core.model.VideoQualityUrl;

import java.util.concurrent.atomic.AtomicBoolean;

public class GLRoomSession {
    private RoomSessionApi api;

    private String roomId;
    private String pwd;
    private String nickName;
    private RoomIdType roomIdType = RoomIdType.TALDELOR;

    /**
     * Set by a successful auth or lazily by token(); cleared by destroy.
     */
    AuthToken authToken;
    LiveContext liveContext;
    ClientUrl clientUrl;
    /**
     * Replaced with null by release, which auth checks before storing a token.
     */
    AtomicBoolean valid = new AtomicBoolean(false);
    private final Object lock = new Object();

    public GLRoomSession() {
        // Passing null as the type replaces the TALDELOR field default, so a session built this
        // way has a null roomIdType until setRoomIdType is called.
        this(null, null, null, null);
    }

    public GLRoomSession(String roomId, String pwd, String nickName, RoomIdType roomIdType) {
        this.roomId = roomId;
        this.pwd = pwd;
        this.nickName = nickName;
        this.roomIdType = roomIdType;
        // Every session shares the single API instance.
        this.api = RoomSessionApiImpl.getInstance();
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public RoomIdType getRoomIdType() {
        return roomIdType;
    }

    public void setRoomIdType(RoomIdType roomIdType) {
        this.roomIdType = roomIdType;
    }

    public boolean isValid() {
        return valid.get();
    }

    /**
     * Web requests renew the session's token under this lock.
     */
    public Object getLock() {
        return lock;
    }

    /**
     * Exposes the flag itself, so holders can read or flip validity atomically instead of taking a
     * snapshot.
     */
    public AtomicBoolean getIsValid() {
        return valid;
    }

    public String getAccessToken() {
        return authToken == null ? null : authToken.getAccessToken();
    }

    public void setAccessToken(String accessToken) {
        token().setAccessToken(accessToken);
    }

    public void setRole(Role role) {
        token().setRole(role);
    }

    /**
     * Creates an empty token on first use, so setAccessToken and setRole work before any auth has
     * run.
     */
    private AuthToken token() {
        if (authToken == null) {
            authToken = new AuthToken();
        }
        return authToken;
    }

    public void getLiveContext(final Callback<LiveContext> callback) {
        api.getLiveContext(this, new ApiCallback<LiveContextResponse>() {
            @Override
            public void onCallback(LiveContextResponse ret) {
                LiveContext context = null;
                int code = ret.getCode();
                // The context is cached only on success; on failure the callback gets null and the
                // earlier cached context stays.
                if (code == Code.SUCCESS) {
                    context = ret.getLiveContext();
                    liveContext = context;
                }
                if (callback != null) {
                    callback.onFinish(code, context);
                }
            }
        });
    }

    public LiveContext getLiveContext() {
        return liveContext;
    }

    public void getClientUrl(final Callback<ClientUrl> callback) {
        api.getClientUrl(this, new ApiCallback<ClientUrlResponse>() {
            @Override
            public void onCallback(ClientUrlResponse ret) {
                ClientUrl clientUrl = null;
                int code = ret.getCode();
                // Like getLiveContext, the cache changes only on success and a failure reports
                // null.
                if (code == Code.SUCCESS) {
                    clientUrl = ret.getClientUrl();
                    GLRoomSession.this.clientUrl = clientUrl;
                }
                if (callback != null) {
                    callback.onFinish(code, clientUrl);
                }
            }
        });
    }

    public ClientUrl getClientUrl() {
        return clientUrl;
    }

    public void getVideoUrl(boolean modeFlag, final Callback<VideoQualityUrl> callback) {
        api.getVideoUrl(this, modeFlag, new ApiCallback<VideoQualityUrlResponse>() {
            @Override
            public void onCallback(VideoQualityUrlResponse response) {
                int code = response.getCode();
                // Nothing is cached here, and the response's URL is passed on whatever the code.
                VideoQualityUrl videoQualityUrl = response.getVideoQualityUrl();
                if (callback != null) {
                    callback.onFinish(code, videoQualityUrl);
                }
            }
        });
    }

    public void setRecordingTime(long startDate, long endDate, final Callback<Void> callback) {
        api.setRecordingTime(this, startDate, endDate, new ApiCallback<ServerTimeResponse>() {
            @Override
            public void onCallback(ServerTimeResponse response) {
                int code = response.getCode();
                if (callback != null) {
                    // Only the code matters to the caller; the server time in the response is not
                    // passed on.
                    callback.onFinish(code, null);
                }
            }
        });
    }

    public void setLiveStatus(LiveStatus status, final Callback<Void> callback) {
        api.setLiveStatus(this, status, new ApiCallback<ServerTimeResponseV2>() {
            @Override
            public void onCallback(ServerTimeResponseV2 response) {
                int code = response.getCode();
                if (callback != null) {
                    callback.onFinish(code, null);
                }
            }
        });
    }

    public void addPlayRecord(long startPlayTime, long endPlayTime, final Callback<Void> callback) {
        api.addPlayRecord(this, startPlayTime, endPlayTime, new ApiCallback<ServerTimeResponse>() {
            @Override
            public void onCallback(ServerTimeResponse response) {
                int code = response.getCode();
                if (callback != null) {
                    callback.onFinish(code, null);
                }
            }
        });
    }

    /**
     * On success, stores the new token and marks the session valid. On failure both are left as
     * they were and the callback gets null.
     */
    public void auth(final Callback<AuthToken> callback) {
        api.auth(this, new ApiCallback<AuthTokenResponse>() {
            @Override
            public void onCallback(AuthTokenResponse ret) {
                int code = ret.getCode();
                AuthToken authToken = null;
                if (code == Code.SUCCESS) {
                    authToken = ret.getAuthToken();
                    // A session released meanwhile keeps no token and is not marked valid.
                    if (valid != null) {
                        GLRoomSession.this.authToken = authToken;
                        valid.set(true);
                    }
                }
                if (callback != null) {
                    callback.onFinish(code, authToken);
                }
            }
        });
    }

    /**
     * Logs the session out while keeping its identity and caches, so auth can be run again.
     */
    public void destroy() {
        authToken = null;
        valid.set(false);
    }

    public void release() {
        // Clears the token and validity flag first; everything the request methods rely on is then
        // nulled.
        destroy();
        api = null;
        clientUrl = null;
        liveContext = null;
        valid = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GLRoomSession that = (GLRoomSession) o;

        if (roomId != null ? !roomId.equals(that.roomId) : that.roomId != null) return false;
        if (pwd != null ? !pwd.equals(that.pwd) : that.pwd != null) return false;
        if (nickName != null ? !nickName.equals(that.nickName) : that.nickName != null)
            return false;
        return roomIdType == that.roomIdType;

    }

    @Override
    public int hashCode() {
        int result = roomId != null ? roomId.hashCode() : 0;
        result = 31 * result + (pwd != null ? pwd.hashCode() : 0);
        result = 31 * result + (nickName != null ? nickName.hashCode() : 0);
        result = 31 * result + (roomIdType != null ? roomIdType.hashCode() : 0);
        return result;
    }

    /**
     * The result code comes first; the value is null whenever the method above chose not to
     * extract one.
     */
    public interface Callback<T> {
        void onFinish(int code, T t);
    }
}
