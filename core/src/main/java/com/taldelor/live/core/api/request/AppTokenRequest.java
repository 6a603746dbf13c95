/*
 * Requests an access token with the app key. The body carries the fixed scope "virtual" and the
 * key, and is posted to the routed address ending in "/AccessToken", with an AuthTokenResponse
 * preset as the result.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.AuthTokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppTokenRequest extends BaseApiRequest<AuthTokenResponse> {
    private String appKey;

    public AppTokenRequest(String appKey) {
        this.appKey = appKey;
        setResult(new AuthTokenResponse());
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) throws JSONException {
        params.put("scope", "virtual");
        params.put("appkey", appKey);

        return params;
    }

    @Override
    protected final String getApiName() {
        return "AccessToken";
    }
}
