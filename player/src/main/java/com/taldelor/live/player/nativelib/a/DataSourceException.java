package com.taldelor.live.player.nativelib.a;

public final class DataSourceException extends Throwable {
	public DataSourceException(int code) {
		// The message carries the native return code, e.g. code -5 gives "TaldelorLivePlayer error
		// -5".
		super(String.format("TaldelorLivePlayer error %d", code));
	}
}
