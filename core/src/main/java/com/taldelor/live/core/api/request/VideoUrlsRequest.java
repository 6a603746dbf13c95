/*
 * Asks the routed "GetVideoUrls" endpoint for video quality URLs, optionally passing a mode.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.VideoQualityUrlResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoUrlsRequest extends BaseApiRequest<VideoQualityUrlResponse> {

    private int mode;

    public final void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) throws JSONException {
        // A mode of 0, the default when setMode is never called, leaves the key out, so the body
        // is {}.
        if (mode != 0) params.put("mode", mode);
        return params;
    }

    @Override
    protected final String getApiName() {
        return "GetVideoUrls";
    }

}
