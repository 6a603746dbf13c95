/*
 * Wraps a native live-stream player and turns its results into listener callbacks. Control calls
 * such as setDataSource, play, stop and destroy are posted to one background HandlerThread, so
 * their native work runs one job at a time in the order the calls were made. Each result is then
 * posted to a main-looper handler, which calls the PlayerListener. One of the TaldelorLiveInit
 * methods must succeed before mute or unmute do anything. destroy must come last, because it stops
 * and releases the native player and ends the background thread.
 */
package com.taldelor.live.player.nativelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.player.nativelib.a.DataSourceException;
import com.taldelor.live.player.nativelib.a.PlayerListener;

import java.util.Map;

public class TaldelorLivePlayerSDK {
	public static final int UNKNOWN_STREAM = -1;
	public static final int NO_STREAM = -2;
	public static final int NO_VIDEO = 0;
	public static final int MUTE_DISABLE = 0;
	public static final int MUTE_ENABLE = 1;
	private final Context activity;
	private PlayerListener mTaldelorLiveListener = null;
	private int mNativePlayer;
	/**
	 * Video state passed to the native init. The constructor sets it to 1, and
	 * TaldelorLiveInit(int) overwrites it before Init reads it.
	 */
	private int mVideoFlag;
	private RenderedFrame mRenderedFrame = new RenderedFrame();
	/**
	 * Becomes true only after Init returns without throwing. mute and unmute check it before
	 * calling native code.
	 */
	private boolean mInitFlag = false;
	private String JniPath;
	private long mCurrentTimeUs;
	private long mVideoDurationUs;
	/**
	 * Main-looper handler that delivers every listener callback. destroy sets it to null, and
	 * after that the jobs post no callbacks.
	 */
	private Handler mHandler;
	private static final String TAG = "TaldelorLivePlayerSDK";
	// handler to hold on player related jobs (data source change, stop)
	private Handler mPlayerHandler;

	public TaldelorLivePlayerSDK(final Context activity) {
		this.activity = activity;
		mVideoFlag = 1;
		mInitFlag = false;
		mHandler = new Handler(Looper.getMainLooper());
		// Because this single thread runs jobs in post order, a play posted after setDataSource
		// starts only once the native load has returned.
		final HandlerThread thread = new HandlerThread("com.taldelor.live.player");
		thread.start();
		mPlayerHandler = new Handler(thread.getLooper());
	}

	/**
	 * init TaldelorLivePlayerSDK with the default video flag
	 */
	public void TaldelorLiveInit() {
		// If Init throws, mInitFlag stays false and mute and unmute keep returning -1.
		Init();
		mInitFlag = true;
	}

	/**
	 * init TaldelorLivePlayerSDK with selected video state, e.g. NO_VIDEO
	 * 
	 * @param videoFlag
	 *            is the status of video
	 */
	public void TaldelorLiveInit(int videoFlag) {
		this.mVideoFlag = videoFlag;
		Init();
		mInitFlag = true;
	}

	public int mute() {
		// Before a successful init this returns -1 without calling native code; after init it
		// returns the native result.
		if (!mInitFlag)
			return -1;
		return this.muteTaldelorLiveNative(MUTE_ENABLE);
	}

	public int unmute() {
		if (!mInitFlag)
			return -1;
		return this.muteTaldelorLiveNative(MUTE_DISABLE);
	}

	/**
	 * Init TaldelorLivePlayerSDK ,load TaldelorLivePlayer dynamic lib and init
	 * TaldelorLivePlayer
	 * 
	 * @throws RuntimeException
	 *             if the native player could not be initialized
	 */	
	private void Init() {
		// The library has to be loaded before the first native method call, because those methods
		// cannot be linked until it is.
		System.loadLibrary("TaldelorLivePlayer");
		final int ret = this.initTaldelorLiveNative(mVideoFlag);
		// Any nonzero native result aborts init. For example, -3 gives "Could not initialize
		// player: -3".
		if (ret != 0) {
			throw new RuntimeException(String.format(
					"Could not initialize player: %d", ret));
		}
	}

	private native int initTaldelorLiveNative(int videoFlag);

	private native int muteTaldelorLiveNative(int flag);

	private native void releaseTaldelorLiveNative();

	private native int setTaldelorLiveDataNative(final String path,
			final Map<String, String> headers, final int appId, final int shakeStatus);

	private native void stopTaldelorLiveNative();

	public native void stopTaldelorLiveRenderFrame();

	private native long getStreamLoadingTimeInfoNative();

	private native long getStreamDelayTimeInfoNative();

	private native long getVideoBufferCountNative();

	private native long getAudioBufferCountNative();

	private native long getStreamBitrateNative();

	public native void attachTaldelorLiveSurface(Surface surface);

	/**
	 * These statistics getters call native code directly on the calling thread. They do not go
	 * through the player thread and do not check mInitFlag.
	 */
	public long GetStreamDelayTime() {
		return getStreamDelayTimeInfoNative();
	}

	public long GetStreamLoadingTime() {
		return getStreamLoadingTimeInfoNative();
	}

	public long GetVideoBufferCount() {
		return getVideoBufferCountNative();
	}

	public long GetAudioBufferCount() {
		return getAudioBufferCountNative();
	}

	public long GetStreamBitrate() {
		return getStreamBitrateNative();
	}

	public void stop() {
		TaldelorLog.d(TAG, "stopping sdk");

		// stop native playback on the player thread, then notify the listener
		mPlayerHandler.post(new Runnable() {

			@Override
			public void run() {
				TaldelorLog.d(TAG, "stopTaldelorLiveNative");
				stopTaldelorLiveNative();
				TaldelorLog.d(TAG, "stopTaldelorLiveNative done");
				// The handler and listener are read once, when the job runs, and copied into
				// finals, so the posted callback still has a listener even if cleanListener runs
				// in between.
				final Handler handler = mHandler;
				if (mTaldelorLiveListener != null && handler != null) {
					final PlayerListener listener = mTaldelorLiveListener;
					handler.post(new Runnable() {
						public void run() {
							listener.onTaldelorLiveStop();
						}
					});
				}
			}
		});
	}

	private native void pauseTaldelorLiveNative();

	private native void resumeTaldelorLiveNative() throws TaldelorNotLivePlayingException;

	@SuppressWarnings("unused")
	private void TaldelorLiveExceptionStop() {
		// Nothing is posted if no listener is set or if destroy has already nulled mHandler.
		final Handler handler = mHandler;
		if (mTaldelorLiveListener != null && handler != null) {
			final PlayerListener listener = mTaldelorLiveListener;
			handler.post(new Runnable() {
				public void run() {
					listener.onTaldelorLiveInterruptDone();
				}
			});
		}
	}

	@SuppressWarnings("unused")
	private void TaldelorLiveFindVideoSize(final int width, final int height) {
		final Handler handler = mHandler;
		if (mTaldelorLiveListener != null && handler != null) {
			final PlayerListener listener = mTaldelorLiveListener;
			handler.post(new Runnable() {
				public void run() {
					listener.onGetVideoSize(width, height);
				}
			});
		}
	}

	/**
	 * resume the live stream on the player thread and report the result to
	 * the listener
	 */
	public void play() {
		mPlayerHandler.post(new Runnable() {

			@Override
			public void run() {
				// Stays null when resume succeeds, so onTaldelorLivePlay(null) means playing.
				TaldelorNotLivePlayingException error = null;
				try {
					resumeTaldelorLiveNative();

				} catch (TaldelorNotLivePlayingException e) {
					error = e;
				}

				final Handler handler = mHandler;
				if (mTaldelorLiveListener != null && handler != null) {
					final PlayerListener listener = mTaldelorLiveListener;
					final TaldelorNotLivePlayingException finalError = error;
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onTaldelorLivePlay(finalError);
						}
					});
				}
			}

		});
	}

	@SuppressWarnings("unused")
	private Bitmap prepareFrame(int width, int height) {
		// ARGB_8888 uses 4 bytes per pixel, so a 1280x720 frame takes 1280*720*4 = 3,686,400
		// bytes.
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@SuppressWarnings("unused")
	private AudioTrack prepareAudioTrack(int sampleRate, int nbChannels) {
		// Retries with fewer channels until an AudioTrack can be built. Counts of 2 or more map to
		// stereo, so a request for 6 channels tries stereo, drops to 2, tries stereo again, then
		// drops to 1 and tries mono. If mono also fails, the exception is rethrown.
		while (true) {
			int channelConfig;
			if (nbChannels == 1) {
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			} else if (nbChannels == 2) {
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			} else {
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			}
			try {
				final int minBufferSize = AudioTrack
						.getMinBufferSize(sampleRate, channelConfig,
								AudioFormat.ENCODING_PCM_16BIT);
				// The buffer is twice the minimum size; for example, a minimum of 4096 bytes gives
				// 8192.
				return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						channelConfig, AudioFormat.ENCODING_PCM_16BIT,
						minBufferSize << 1, AudioTrack.MODE_STREAM);
			} catch (IllegalArgumentException e) {
				if (nbChannels > 2)
					nbChannels = 2;
				else if (nbChannels > 1)
					nbChannels = 1;
				else
					throw e;
			}
		}
	}

	public void setDataSource(final String path) {
		// With no headers, appId and shakeStatus are both passed to native code as -1.
		setDataSource(path, null,  -1, -1);
	}


	public void setDataSource(final String path,
			final Map<String, String> headers, final int appId, final int shakeStatus) {
		mPlayerHandler.post(new Runnable() {

			@Override
			public void run() {
				TaldelorLog.d("TaldelorLivePlayer", "setDataSource " + path);
				final int ret = setTaldelorLiveDataNative(path, headers, appId,  shakeStatus);
				final DataSourceException error;
				// A negative native result becomes a DataSourceException carrying that code. Zero
				// or a positive result reports success as a null error.
				if (ret < 0) {
					error = new DataSourceException(ret);
				} else {
					error = null;
				}
				TaldelorLog.d("TaldelorLivePlayer", "setDataSource end");

				final Handler handler = mHandler;
				if (mTaldelorLiveListener != null && handler != null) {
					final PlayerListener listener = mTaldelorLiveListener;
					handler.post(new Runnable() {
						public void run() {
							listener.onTaldelorLiveDataSourceLoaded(error);
						}
					});
				}
			}
		});

	}

	public PlayerListener getTaldelorLiveListener() {
		return mTaldelorLiveListener;
	}

	public void setListener(PlayerListener listener) {
		// The listener is read when each job finishes, not when the job is posted, so a listener
		// set while a job is queued still receives that job's result.
		this.mTaldelorLiveListener = listener;
	}

	public void cleanListener() {
		this.mTaldelorLiveListener = null;
	}

	static final class RenderedFrame {
	}

	/**
	 * The listener is cleared first, and any pending main-thread callbacks are dropped at the end.
	 * Jobs queued earlier still run their native work before this job stops and releases the
	 * player.
	 */
	public void destroy() {
		TaldelorLog.d(TAG, "destroying sdk");
		cleanListener();

		if (mPlayerHandler != null) {			
			// The job keeps its own copy of the handler because the field is set to null right
			// after posting.
			final Handler playerHandler = mPlayerHandler;
			mPlayerHandler.post(new Runnable() {

				@Override
				public void run() {
					TaldelorLog.d(TAG, "releaseTaldelorLiveNative");
					stopTaldelorLiveNative();
					releaseTaldelorLiveNative();
					mRenderedFrame = null;
					TaldelorLog.d(TAG, "quit thread");
					// Quitting the looper ends the HandlerThread, so no player job can run after
					// the native player has been released.
					playerHandler.getLooper().quit();
				}

			});
			// After this, stop, play and setDataSource throw NullPointerException, because they
			// post to mPlayerHandler without a null check.
			mPlayerHandler = null;
		}

		if (mHandler != null) {
			// Drops listener callbacks that were already posted but not yet delivered. A job still
			// running on the player thread reads mHandler once and posts nothing once it is null.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
}
