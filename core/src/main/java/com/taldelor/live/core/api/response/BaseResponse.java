/*
 * Turns a JSON response body into a result: "status" becomes the code, and only on success does a
 * subclass get the "entity" object through parseEntity or, failing that, is told of an "entities"
 * array through parseEntities.
 */
package com.taldelor.live.core.api.response;

import com.taldelor.live.core.Code;
import com.taldelor.live.core.api.task.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse extends ApiResult {

	public void parse(String content) throws JSONException
	{
		JSONObject rootJson = new JSONObject(content);
		int status = rootJson.getInt("status");
		setCode(status);
		if (Code.SUCCESS != getCode())
			return;

		// When both keys exist, "entity" wins because of the return.
		if (rootJson.has("entity"))
		{
			parseEntity(rootJson.getJSONObject("entity"));
			return;
		}

		if (rootJson.has("entities"))
		{
			// Throws JSONException if "entities" is not an array.
			rootJson.getJSONArray("entities");
			parseEntities();
		}
	}

	protected abstract void parseEntity(JSONObject rootJson) throws JSONException;

	protected abstract void parseEntities();
}
