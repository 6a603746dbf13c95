/*
 * Holds the process-wide SDK settings and caches three server-supplied values in static fields:
 * the API URL, an app token and the server URL. Each getter answers from its cache when it can.
 * Otherwise it chains requests: the server URL needs a token, and the app token needs the route
 * config first. Requests run on the shared executor, and every result reaches the caller on the
 * main thread through notifyCallback.
 */
package com.taldelor.live.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taldelor.live.core.api.request.AppTokenRequest;
import com.taldelor.live.core.api.request.RouteConfigRequest;
import com.taldelor.live.core.api.request.ServerUrlRequest;
import com.taldelor.live.core.api.response.ApiUrlResponse;
import com.taldelor.live.core.api.response.AuthTokenResponse;
import com.taldelor.live.core.api.response.ServerUrlResponse;
import com.taldelor.live.core.api.task.TaskExecutor;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ServerUrl;

public class GLConfig {

    /**
     * 自己的 app key
     */
    public static String appkey;
    public static String accessSecret;
    public static String companyId;
    /**
     * Base URLs of the route, log and web API hosts; the API name is appended to them.
     */
    public static String routeUrl = "https://route.streaming.example/liveApi/";
    public static String logUrl = "https://log.streaming.example/liveApi/";
    public static String webApiUrl = "https://api.example/liveApi/";
    /**
     * 服务器返回的url
     */
    static String apiUrl;

    static ServerUrl serverUrl;
    static AuthToken authToken;
    /**
     * Shared by every request this class submits.
     */
    static TaskExecutor executor = new TaskExecutor();

    /**
     * Bound to the main looper so that callbacks always run on the UI thread, even when the value
     * comes straight from a cache.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String getApiUrl() {
        return apiUrl;
    }

    public static void getRouteConfig(final Callback<String> callback) {
        // The route lookup is skipped once an API URL is cached, and the cached URL is reported as
        // a success.
        if (!TextUtils.isEmpty(apiUrl)) {
            notifyCallback(callback, apiUrl, Code.SUCCESS);
            return;
        }

        final RouteConfigRequest request = new RouteConfigRequest(appkey);
        request.setCallback(new ApiCallback<ApiUrlResponse>() {
            @Override
            public void onCallback(ApiUrlResponse apiUrlResponse) {
                int code = apiUrlResponse.getCode();
                if (code == Code.SUCCESS) {
                    apiUrl = apiUrlResponse.getApiUrl();
                }
                // On failure apiUrl keeps its earlier value, which is null if no lookup has
                // succeeded, and the failing code is passed on.
                notifyCallback(callback, apiUrl, code);
            }
        });
        // The request supplies its own result object, which the executor fills before calling the
        // callback.
        executor.submit(request, request.getResult());
    }

    public static void getAppToken(final Callback<AuthToken> callback) {
        // A cached token is reused only while it has not expired; an expired one triggers a full
        // route and token fetch.
        if (authToken != null && !authToken.isExpired()) {
            notifyCallback(callback, authToken, Code.SUCCESS);
            return;
        }

        // A placeholder token with user status -1 is stored before the requests start. It is
        // cleared again only if the route lookup fails.
        authToken = new AuthToken();
        authToken.setUserStatus(-1);
        getRouteConfig(new Callback() {
            @Override
            public void onCallback(Object result, int code) {
                if (code != Code.SUCCESS) {
                    authToken = null;
                    notifyCallback(callback, null, code);
                    return;
                }

                final AppTokenRequest request = new AppTokenRequest(appkey);
                request.setCallback(new ApiCallback<AuthTokenResponse>() {
                    @Override
                    public void onCallback(AuthTokenResponse authTokenResponse) {
                        // The response's token replaces the placeholder whatever the code, and
                        // that code goes to the caller unchanged.
                        authToken = authTokenResponse.getAuthToken();
                        notifyCallback(callback, authToken, authTokenResponse.getCode());
                    }
                });
                executor.submit(request, request.getResult());
            }
        });
    }

    public static void getServerUrl(GLRoomSession session, final Callback<ServerUrl> callback) {
        if (serverUrl != null) {
            notifyCallback(callback, serverUrl, Code.SUCCESS);
            return;
        }

        final ServerUrlRequest request = new ServerUrlRequest();
        // A session that has already authenticated lends its own access token, so no app token is
        // fetched.
        if (session != null && session.isValid()) {
            request.setAuthToken(session.getAuthToken().getAccessToken());
            fetchServerUrl(request, callback);
        } else {
            getAppToken(new Callback<AuthToken>() {
                @Override
                public void onCallback(AuthToken authToken, int code) {
                    if (code != Code.SUCCESS) {
                        notifyCallback(callback, null, code);
                        return;
                    }
                    // The app token is used only after a successful fetch; a failing code ends the
                    // chain with a null result.
                    request.setAuthToken(authToken.getAccessToken());
                    fetchServerUrl(request, callback);
                }
            });
        }

    }

    static void fetchServerUrl(ServerUrlRequest request, final Callback<ServerUrl> callback) {
        request.setCallback(new ApiCallback<ServerUrlResponse>() {
            @Override
            public void onCallback(ServerUrlResponse serverUrlResponse) {
                // Cached only on success, so a failed fetch is tried again by the next call.
                ServerUrl url = serverUrlResponse.getServerUrl();
                if (serverUrlResponse.getCode() == Code.SUCCESS) {
                    serverUrl = url;
                }
                notifyCallback(callback, url, serverUrlResponse.getCode());
            }
        });
        executor.submit(request, request.getResult());
    }

    /**
     * A null callback simply drops the result. Otherwise the call is posted to the main thread, so
     * it never runs inside the caller's stack.
     */
    static void notifyCallback(final Callback callback, final Object result, final int code) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback(result, code);
                }
            });
        }
    }

    public static AuthToken getAuthToken() {
        return authToken;
    }

    public static ServerUrl getServerUrl() {
        return serverUrl;
    }

    public interface Callback<T> {
        void onCallback(T result, int code);
    }
}
