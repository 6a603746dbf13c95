/*
 * Reads accessPath, runtime, systime and status from the top level of the body, and only when the
 * status is already 200, which sendRequest sets beforehand. Status lives in this class's own
 * field, replacing the inherited getter and setter, and the body's status overwrites the 200 at
 * the end of parse.
 */
package com.taldelor.live.core.web.response;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse extends RoomScopeResponse {
	private String accessPath;

	private int runtime;

	private long systime;

	/**
	 * Every status read and write through this class goes to this field, not the inherited one.
	 */
	private int status;

	public String getAccessPath() {
		return accessPath;
	}

	public void setAccessPath(String accessPath) {
		this.accessPath = accessPath;
	}

	/**
	 * Stored as an int and widened to long on return.
	 */
	public long getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	public long getSystime() {
		return systime;
	}

	public void setSystime(int systime) {
		this.systime = systime;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
	}

	@Override
	protected void parse(JSONArray jsonArray) {
	}

	@Override
	public void parse(String json) throws JSONException {
		// Any other status leaves every field at its default and the body unread.
		if (HttpURLConnection.HTTP_OK != getStatus()) {
			return;
		}

		JSONObject jsonObject = new JSONObject(json);
		setAccessPath(jsonObject.getString("accessPath"));
		setRuntime(jsonObject.getInt("runtime"));
		// Assigned directly because setSystime takes an int; this keeps the full long value.
		systime = jsonObject.getLong("systime");
		setStatus(jsonObject.getInt("status"));
	}

}
