/*
 * Base for JSON-over-POST API requests run by TaskExecutor. execute resolves the target address,
 * sends the body built by the subclass's fillParams, lets the result object parse the reply and
 * posts that result to the callback on the main thread. When no url was preset, the address is the
 * routed API base plus "/" and getApiName, and the worker thread blocks until route configuration
 * arrives. Both the route-failure path and the send path end in exactly one deliverResult call, so
 * the callback fires once per execute.
 */
package com.taldelor.live.core.api.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.taldelor.live.core.ApiCallback;
import com.taldelor.live.core.Code;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.api.response.BaseResponse;
import com.taldelor.live.core.api.task.ApiResult;
import com.taldelor.live.core.api.task.ApiTask;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StringUtil;
import com.taldelor.live.core.utils.UserAgentUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiRequest<T extends ApiResult> extends
        ApiTask<T> {
    private static final String TAG = BaseApiRequest.class.getName();

    /**
     * 登录签发的token,非空时作为Authorization请求头发送
     */
    private String authToken;

    /**
     * 此请求在执行的过程中所持有的连接
     */
    @SuppressWarnings("all")
    private HttpURLConnection connection;

    /**
     * Bound to the main looper, so callbacks run on the UI thread whatever thread executes the
     * request.
     */
    private Handler handler = new Handler(
            Looper.getMainLooper());

    /**
     * ApiTask's constructor does nothing with the path, so url stays null until setUrl is called.
     */
    public BaseApiRequest() {
        super(null);
    }

    /**
     * 泛型请求
     */
    @SuppressWarnings("unchecked")
    private BaseResponse fetchResult() {
        if (TextUtils.isEmpty(getUrl())) {// 未设置url时,由路由配置得到api地址
            String url = GLConfig.getApiUrl();
            // A fresh lock and flag for each call, so separate lookups never wake each other's
            // waits.
            final Object lock = new Object();
            // Set by the route callback, so a callback that comes before the wait is not missed.
            final boolean[] routed = new boolean[1];
            if (TextUtils.isEmpty(url)) {// 尚未获取路由配置,等待获取完成
                GLConfig.getRouteConfig(new GLConfig.Callback() {
                    @Override
                    public void onCallback(Object result, int err) {
                        synchronized (lock) {
                            routed[0] = true;
                            lock.notifyAll();
                        }
                    }
                });
                synchronized (lock) {
                    try {
                        // Blocks the executor thread until the route callback has fired.
                        while (!routed[0])
                            lock.wait();
                    } catch (InterruptedException e) {
                        // On interrupt the wait ends early and the check below decides; if the
                        // address is still empty, the request reports GET_SERVER_URL_FAILED.
                        e.printStackTrace();
                    }
                }
            }
            // Re-read after the wait because the callback's own arguments are ignored; the address
            // is always taken from GLConfig.
            url = GLConfig.getApiUrl();
            if (TextUtils.isEmpty(url)) {
                // With no address after the route lookup, the request is never sent. It reports
                // GET_SERVER_URL_FAILED and still delivers the callback.
                getResult().setCode(Code.GET_SERVER_URL_FAILED);
                deliverResult();
                return (BaseResponse) getResult();
            }
            // Stored on the task, so a resubmitted task keeps this address and skips routing; e.g.
            // base "<base>" and name "AccessToken" give "<base>/AccessToken".
            setUrl(url + "/" + getApiName());
        }
        try {
            BaseResponse response = (BaseResponse) getResult();
            String result = sendRequest();
            // sendRequest returns null on any failure, so parse receives null in that case.
            response.parse(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from sending or parsing becomes NETWORK_ERROR, replacing whatever code
            // parse may have set.
            getResult().setCode(Code.NETWORK_ERROR);
        }
        deliverResult();
        return (BaseResponse) getResult();
    }


    /**
     * 回调交付请求结果
     */
    private void deliverResult() {

        // Cancellation takes priority: a result that completed is still reported as CANCELED if the
        // future was cancelled.
        if (isCancelled()) {
            getResult().setCode(Code.CANCELED);
        }

        // Posting keeps the callback off the worker thread; the result and callback are read
        // inside the runnable, when it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ApiCallback<T> cb = getCallback();
                try {
                    if (cb != null) {
                        cb.onCallback(getResult());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    protected abstract JSONObject fillParams(JSONObject params) throws JSONException;

    /**
     * 接口名,拼接在api地址之后
     */
    protected abstract String getApiName();

    /**
     * 设置auth token
     */
    public final void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    private String sendRequest() {

        OutputStream opt = null;
        InputStream is = null;
        try {
            URL url = new URL(getUrl());

            synchronized (this) {
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 30000 ms (30 seconds), so a silent server fails the connect or
                // the read after that long.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Content-Type", "application/json");
            connection.addRequestProperty("User-Agent", UserAgentUtil.USER_AGENT);
            // Only sent when a token was set through setAuthToken or applySession.
            if (authToken != null) {
                connection.addRequestProperty("Authorization", StringUtil.escapeNull(authToken));
            }
            connection.connect();
            opt = connection.getOutputStream();
            // 填充请求参数
            JSONObject js = fillParams(new JSONObject());
            TaldelorLog.d(TAG, getUrl());
            byte[] bytes = StringUtil.getBytes(js.toString());
            opt.write(bytes, 0, bytes.length);
            // 获取响应码
            int code = connection.getResponseCode();
            // Any status other than 200, e.g. 404 or 500, skips reading the body; the throw lands
            // in the catch below, so the method returns null.
            if (code != HttpURLConnection.HTTP_OK) {
                TaldelorLog.d(TAG, "http failed: " + code);
                throw new NullPointerException();
            }
            // The result's code is 200 at this point, before the body is parsed.
            getResult().setCode(code);
            // 服务端返回json数据
            is = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder buffer = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one string; e.g. "{"
            // and "\"a\":1}" become "{\"a\":1}".
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (opt != null) {
                try {
                    opt.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on every path, success or failure, after both streams are closed.
            if (connection != null) {
                connection.disconnect();
            }

        }

    }

    /**
     * Copies the session's access token into authToken; a null session or a null token leaves any
     * earlier token in place.
     */
    public final void applySession(GLRoomSession session) {
        if (session != null) {
            if (session.getAuthToken() != null) {
                this.authToken = session.getAuthToken().getAccessToken();
            }
        }

    }


    /**
     * Called on the executor thread through TaskRunner, and may block there during the route
     * lookup.
     */
    @Override
    public final ApiResult execute() {
        return fetchResult();
    }
}
