/*
 * Plain holder for three client URL strings; each starts null and changes only through its setter.
 */
package com.taldelor.live.core.model;

public class ClientUrl {
	private String modVisitorShareUrl;
	private String educVisitorUrl;
	/**
	 * ClientUrlResponse does not set this field, so it stays null on objects built there.
	 */
	private String modChatUrl;

	public String getModVisitorShareUrl() {
		return modVisitorShareUrl;
	}

	public void setModVisitorShareUrl(String modVisitorShareUrl) {
		this.modVisitorShareUrl = modVisitorShareUrl;
	}

	public String getEducVisitorUrl() {
		return educVisitorUrl;
	}

	public void setEducVisitorUrl(String educVisitorUrl) {
		this.educVisitorUrl = educVisitorUrl;
	}

	public String getModChatUrl() {
		return modChatUrl;
	}

	public void setModChatUrl(String modChatUrl) {
		this.modChatUrl = modChatUrl;
	}
}
