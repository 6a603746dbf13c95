/*
 * Sends one text log entry tagged "Android" to the log server instead of the routed API address.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.api.response.ServerTimeResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogRequest extends BaseApiRequest<ServerTimeResponse> {
    private String platform;
    private String text;

    public LogRequest(String text) {
        this.platform = "Android";
        this.text = text;
        // A preset url makes fetchResult skip the route lookup. No "/" is inserted, so a logUrl
        // ending in "log/" gives "log/AddLog", while one without the slash gives "logAddLog".
        setUrl(GLConfig.logUrl + getApiName());
        setResult(new ServerTimeResponse());
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) throws JSONException {
        params.put("from", platform);
        params.put("text", text);
        return params;
    }

    @Override
    protected final String getApiName() {
        return "AddLog";
    }
}
