package com.taldelor.live.player;

/**
 * The video qualities a room may offer; GLRoomPlayer lists the available ones in this order.
 */
public enum VideoQuality {
	/**
	 * ordinal() and values() follow this declaration order, so moving a constant changes both.
	 */
	Original,
	High,
	Medium,
	Low
}
