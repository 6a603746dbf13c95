/*
 * Posts an empty JSON body to the routed "GetClientUrls" endpoint; the result object comes from
 * the one passed to TaskExecutor.submit.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.ClientUrlResponse;

import org.json.JSONObject;

public final class ClientUrlsRequest extends BaseApiRequest<ClientUrlResponse> {

    @Override
    protected final JSONObject fillParams(JSONObject params) {
        return params;
    }

    @Override
    protected final String getApiName() {
        return "GetClientUrls";
    }
}
