/*
 * Mutable holder for three server address strings, each null until its setter runs.
 */
package com.taldelor.live.core.model;

public class ServerUrl {
	/**
	 * ServerUrlResponse fills this from the JSON key "chatWebServer", while the other two fields
	 * match their keys exactly.
	 */
	private String chatWebServerUrl;
	private String statiWebServer;
	private String statusWebServer;

	public String getChatWebServerUrl() {
		return chatWebServerUrl;
	}

	public void setChatWebServerUrl(String chatWebServerUrl) {
		this.chatWebServerUrl = chatWebServerUrl;
	}

	public String getStatiWebServer() {
		return statiWebServer;
	}

	public void setStatiWebServer(String statiWebServer) {
		this.statiWebServer = statiWebServer;
	}

	public String getStatusWebServer() {
		return statusWebServer;
	}

	public void setStatusWebServer(String statusWebServer) {
		this.statusWebServer = statusWebServer;
	}
}
