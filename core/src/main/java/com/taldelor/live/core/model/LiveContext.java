/*
 * Mutable holder for a recording status, a user count and three strings, each 0 or null until its
 * setter runs.
 */
package com.taldelor.live.core.model;

public class LiveContext {
	/**
	 * Both int fields default to 0, which LiveContextResponse also stores for missing keys.
	 */
	private int recordingStatus;
	private int playUserCount;
	/**
	 * LiveContextResponse sets only the two int fields, so these three strings stay null on
	 * objects it builds.
	 */
	private String publisherAccount;
	private String share;
	private String talkerAccount;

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

	public String getPublisherAccount() {
		return publisherAccount;
	}

	public void setPublisherAccount(String publisherAccount) {
		this.publisherAccount = publisherAccount;
	}

	public String getShare() {
		return share;
	}

	public void setShare(String share) {
		this.share = share;
	}

	public String getTalkerAccount() {
		return talkerAccount;
	}

	public void setTalkerAccount(String talkerAccount) {
		this.talkerAccount = talkerAccount;
	}
}
