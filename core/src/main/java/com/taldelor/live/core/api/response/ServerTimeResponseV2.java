/*
 * Stores the result code in a private field, bypassing the inherited one, and reads a body only
 * once setCode has put Code.SUCCESS there. After a successful read the body's "status" becomes the
 * code.
 */
package com.taldelor.live.core.api.response;

import com.taldelor.live.core.Code;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerTimeResponseV2 extends BaseResponse {


    @Override
    public int getCode() {
        return status;
    }

    @Override
    public void setCode(int code) {
        this.status = code;
    }

    /**
     * Starts at 0, so parse does nothing until setCode is called.
     */
    private int status;

    @Override
    protected void parseEntity(JSONObject rootJson)
    {
    }

    @Override
    protected void parseEntities()
    {
    }

    @Override
    public void parse(String content) throws JSONException
    {
        // Only parses when the code has been set to 200 beforehand.
        if (Code.SUCCESS != status)
            return;

        // A body that is not valid JSON throws JSONException here, before status changes.
        JSONObject rootJson = new JSONObject(content);
        rootJson.optString("accessPath");
        rootJson.optInt("runtime");
        rootJson.optLong("systime");
        // Without a "status" key the code becomes 0.
        status = rootJson.optInt("status");
    }

}
