/*
 * Reads the upload, RTMP and HTTP URLs from the entity object once the reply status is 200.
 */
package com.taldelor.live.core.web.response;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoUrlsResponse extends RoomScopeResponse {

    private String uploadUrl;

    private String rtmpUrl;

    private String httpUrl;

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        if (HttpURLConnection.HTTP_OK != getStatus()) {
            return;
        }

        // Each key is required; a missing one throws JSONException after any earlier URLs are set,
        // and execute turns that into status -101.
        uploadUrl = jsonObject.getString("uploadUrl");
        rtmpUrl = jsonObject.getString("rtmpUrl");
        httpUrl = jsonObject.getString("httpUrl");
    }

    @Override
    protected void parse(JSONArray jsonArray) {
        // A reply with entities and no entity reaches this and throws; execute catches it and sets
        // status -101.
        throw new UnsupportedOperationException();

    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }
}
