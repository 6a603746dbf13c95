/*
 * Fetches the route configuration for an app key from GLConfig.routeUrl instead of the routed API
 * address.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.api.response.ApiUrlResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class RouteConfigRequest extends BaseApiRequest<ApiUrlResponse> {

    private String appKey;

    public RouteConfigRequest(String appKey) {
        this.appKey = appKey;
        // A preset url means fetchResult skips the route lookup and its wait. The name is appended
        // directly to routeUrl, with no "/" added.
        setUrl(GLConfig.routeUrl + getApiName());
        setResult(new ApiUrlResponse());
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) throws JSONException {
        params.put("appkey", appKey);
        return params;
    }

    @Override
    protected final String getApiName() {
        return "GetRouteConfig";
    }
}
