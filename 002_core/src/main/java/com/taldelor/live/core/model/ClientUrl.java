package com.taldelor.live.core.model;

public class ClientUrl {
	private String modVisitorShareUrl;
	private String educVisitorUrl;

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
}
