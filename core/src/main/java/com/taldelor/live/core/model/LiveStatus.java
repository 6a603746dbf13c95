package com.taldelor.live.core.model;

/**
 * A room's broadcast status. It is sent as its ordinal, the number the live context's
 * recordingStatus reads back: 0 off, 1 on.
 */
public enum LiveStatus {
	/**
	 * Ordinal 0. Keep STOPPED first, since the ordinal is what is sent.
	 */
	STOPPED,
	STARTED
}
