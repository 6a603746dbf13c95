package com.taldelor.live.player.nativelib.a;

import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;

/**
 * The SDK posts every callback to the main looper. A null error argument means the step succeeded.
 */
public abstract interface PlayerListener {
	public abstract void onTaldelorLiveStop();
	public abstract void onTaldelorLiveInterruptDone();
	public abstract void onGetVideoSize(int width, int height);
	public abstract void onTaldelorLiveDataSourceLoaded(DataSourceException error);
	public abstract void onTaldelorLivePlay(TaldelorNotLivePlayingException error);
}
