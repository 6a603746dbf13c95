/*
 * Builds a VideoQualityUrl from a successful response's "entity": the entity's own URL fields form
 * the original stream, nested objects add optional high, medium and low streams, and a CDN count
 * is read last.
 */
package com.taldelor.live.core.api.response;

import com.taldelor.live.core.Code;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.model.VideoUrl;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoQualityUrlResponse extends BaseResponse {

	private VideoQualityUrl videoQualityUrl;

	@Override
	protected void parseEntity(JSONObject rootJson) throws JSONException
	{
		if (Code.SUCCESS != getCode())
			return;

		this.videoQualityUrl = new VideoQualityUrl();
		// The original entry is read from the entity itself, not from a nested object.
		this.videoQualityUrl.setOriginal(parseVideoUrl(rootJson));

		// Absent tiers stay null, so callers must check getHigh, getMedium and getLow; a key
		// present with a non-object value throws JSONException.
		if (rootJson.has("urlsHigh"))
			this.videoQualityUrl.setHigh(parseVideoUrl(rootJson.getJSONObject("urlsHigh")));

		if (rootJson.has("urlsMiddle"))
			this.videoQualityUrl.setMedium(parseVideoUrl(rootJson.getJSONObject("urlsMiddle")));

		if (rootJson.has("urlsLow"))
			this.videoQualityUrl.setLow(parseVideoUrl(rootJson.getJSONObject("urlsLow")));

		// A missing count reads as 0.
		this.videoQualityUrl.setCdnCount(rootJson.optInt("cdnCount"));
	}

	/**
	 * Each of the four URLs missing from json becomes an empty string.
	 */
	private static VideoUrl parseVideoUrl(JSONObject json)
	{
		VideoUrl videoUrl = new VideoUrl();
		videoUrl.setUploadUrl(json.optString("uploadUrl"));
		videoUrl.setRtmpUrl(json.optString("rtmpUrl"));
		videoUrl.setHttpUrl(json.optString("httpUrl"));
		videoUrl.setFlvUrl(json.optString("flvUrl"));
		return videoUrl;
	}
	@Override
	protected void parseEntities()
	{
		// The base parse reaches this when a successful body has "entities" but no "entity", so
		// such a body throws.
		throw new UnsupportedOperationException();
	}

	public VideoQualityUrl getVideoQualityUrl() {
		return this.videoQualityUrl;
	}
}
