/*
 * Decodes the reply to socket command 2009 by reading its integer "status" field, which optInt
 * leaves at 0 when the field is absent.
 */
package com.taldelor.live.player.a;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;

import org.json.JSONObject;

public class StatusACK extends BaseSocketACK {
	public StatusACK(){
		super(2009);
	}

	private int status;

	public final int getStatus() {
		return status;
	}

	@Override
	protected void decodeData(JSONObject data) {
		super.decodeData(data);
		status = data.optInt("status");
	}
}
