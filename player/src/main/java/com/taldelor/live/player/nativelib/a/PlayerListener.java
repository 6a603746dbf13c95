/*
 * Callbacks the player delivers on the main thread. In the load and play callbacks, a null error
 * argument means the step succeeded.
 */
package com.taldelor.live.player.nativelib.a;

import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;

public interface PlayerListener {
	void onTaldelorLiveStop();
	void onTaldelorLiveInterruptDone();
	void onGetVideoSize(int width, int height);
	void onTaldelorLiveDataSourceLoaded(DataSourceException error);
	void onTaldelorLivePlay(TaldelorNotLivePlayingException error);
}
