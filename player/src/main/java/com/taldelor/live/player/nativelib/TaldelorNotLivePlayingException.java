package com.taldelor.live.player.nativelib;

/**
 * Thrown by the engine when it is asked to play while no live stream is open.
 */
public class TaldelorNotLivePlayingException extends Exception {
	/**
	 * A checked exception, since it extends Exception, so callers must catch or declare it.
	 */
	public TaldelorNotLivePlayingException(String message) {
		super(message);
	}
}
