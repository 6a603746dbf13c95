/*
 * Groups one stream's URLs at up to four qualities with a CDN count; high, medium and low may stay
 * null when the source omits them.
 */
package com.taldelor.live.core.model;

public class VideoQualityUrl {
	private VideoUrl original;
	private VideoUrl high;
	private VideoUrl medium;
	private VideoUrl low;
	/**
	 * Defaults to 0 until set.
	 */
	private int cdnCount;

	public VideoUrl getOriginal() {
		return original;
	}

	public void setOriginal(VideoUrl original) {
		this.original = original;
	}

	public VideoUrl getHigh() {
		return high;
	}

	public void setHigh(VideoUrl high) {
		this.high = high;
	}

	public VideoUrl getMedium() {
		return medium;
	}

	public void setMedium(VideoUrl medium) {
		this.medium = medium;
	}

	public VideoUrl getLow() {
		return low;
	}

	public void setLow(VideoUrl low) {
		this.low = low;
	}

	public int getCdnCount() {
		return cdnCount;
	}

	public void setCdnCount(int cdnCount) {
		this.cdnCount = cdnCount;
	}
}
