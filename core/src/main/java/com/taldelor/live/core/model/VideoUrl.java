/*
 * Holds four URL strings for one stream, each null until set; getPlayUrl gives the RTMP one.
 */
package com.taldelor.live.core.model;

public class VideoUrl {
	private String uploadUrl;
	private String rtmpUrl;
	private String httpUrl;
	private String flvUrl;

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

	public String getFlvUrl() {
		return flvUrl;
	}

	public void setFlvUrl(String flvUrl) {
		this.flvUrl = flvUrl;
	}

	/**
	 * Returns the same field as getRtmpUrl, so it is null until setRtmpUrl runs.
	 */
	public String getPlayUrl()
	{
		return this.rtmpUrl;
	}
}
