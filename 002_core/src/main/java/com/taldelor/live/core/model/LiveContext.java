package com.taldelor.live.core.model;

public class LiveContext {
	private int recordingStatus;
	private int playUserCount;

	public int getRecordingStatus() {
		return recordingStatus;
	}

	public void setRecordingStatus(int recordingStatus) {
		this.recordingStatus = recordingStatus;
	}

	public int getPlayUserCount() {
		return playUserCount;
	}

	public void setPlayUserCount(int playUserCount) {
		this.playUserCount = playUserCount;
	}
}
