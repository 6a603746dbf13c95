/*
 * Posts an empty body to the routed "GetServerUrl" endpoint. A ServerUrlResponse is preset as the
 * result, and the result passed to TaskExecutor.submit replaces it.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.ServerUrlResponse;

import org.json.JSONObject;

public final class ServerUrlRequest extends BaseApiRequest<ServerUrlResponse> {
    public ServerUrlRequest() {
        setResult(new ServerUrlResponse());
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) {
        return params;
    }

    @Override
    protected final String getApiName() {
        return "GetServerUrl";
    }

}
