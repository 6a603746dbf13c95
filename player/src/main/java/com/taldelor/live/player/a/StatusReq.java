/*
 * Builds socket request 2009 with no data payload; its reply is decoded as a StatusACK.
 */
package com.taldelor.live.player.a;

import com.taldelor.live.core.socketIO.packet.BaseSocketReq;

import org.json.JSONObject;

public final class StatusReq extends BaseSocketReq<StatusACK> {
    public StatusReq(){
		super(2009, StatusACK.class);
	}

	@Override
	protected final JSONObject encodeData() {
		return null;
	}
}
