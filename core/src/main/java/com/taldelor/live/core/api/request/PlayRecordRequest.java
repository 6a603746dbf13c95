/*
 * Records one playback span by posting its start and end times, as longs, to the routed
 * "AddRoomPlayRecord" endpoint.
 */
package com.taldelor.live.core.api.request;

import com.taldelor.live.core.api.response.ServerTimeResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayRecordRequest extends BaseApiRequest<ServerTimeResponse> {
    private long startPlayTime;
    private long endPlayTime;

    public PlayRecordRequest(long startPlayTime, long endPlayTime) {
        this.startPlayTime = startPlayTime;
        this.endPlayTime = endPlayTime;
    }

    @Override
    protected final JSONObject fillParams(JSONObject params) throws JSONException {
        // Both values go out unchanged as JSON numbers; nothing here checks that the end time
        // follows the start time.
        params.put("startPlayTime", startPlayTime);
        params.put("endPlayTime", endPlayTime);

        return params;
    }

    @Override
    protected final String getApiName() {
        return "AddRoomPlayRecord";
    }
}
