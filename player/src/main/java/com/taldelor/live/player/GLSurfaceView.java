/*
 * Hosts a TextureView that fills this layout and passes its Surface to a weakly held GLPlayer. The
 * texture listener creates the Surface and attaches it when the texture becomes available, and
 * detaches and releases it on destroy. setLivePlayer also attaches, so the attach happens once
 * both a player and a Surface exist, in either order. The video size from setVideoSize and the
 * surface size from the listener feed updateTextureViewSize, which scales the TextureView with a
 * matrix about its centre according to the display mode.
 */
package com.taldelor.live.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.taldelor.live.core.utils.TaldelorLog;

import java.lang.ref.WeakReference;

/**播放视频帧的显示View
 * 
 * 可使用多种模式调整直播画面显示效果，{@link #setDisplayMode(int)}
 * 
 * @see GLPlayer#setSurfaceView(GLSurfaceView)
 */
public class GLSurfaceView extends RelativeLayout {
    /**
     * 显示模式：内容自适应窗口大小（保持内容比例） 给用户尽量大的完整画面，内容没有变形
     * 
     * @see #setDisplayMode(int displayMode)
     */
    public static final int SCREEN_FIT = 0;
    /**
     * 显示模式：拉伸模式 内容拉伸占满整个窗口，内容完整但可能变形
     * 
     * @see #setDisplayMode(int displayMode)
     */
    public static final int SCREEN_STRETCH = 1;
    /**
     * 显示模式：填充模式（保持内容比例） 内容占满整个窗口且没有变形，但可能被裁剪
     * 
     * @see #setDisplayMode(int displayMode)
     */
    public static final int SCREEN_FILL = 2;
    /**
     * 显示模式：窗口自适应内容大小（内容处于窗口中央，没有横纵向缩放）
     * 
     * @see #setDisplayMode(int displayMode)
     */
    public static final int SCREEN_CENTER = 3;

    private static final String TAG = "GLSurfaceView";
    /**
     * Held weakly so the view does not keep the player alive; attach and detach skip a player that
     * has already been collected.
     */
    private WeakReference<GLPlayer> mLivePlayer = null;
	/**
	 * 监听TextureView的Surface创建、尺寸变化和销毁
	 */
	final class TextureListener implements TextureView.SurfaceTextureListener {
	    private GLSurfaceView mGLSurfaceView;
	    
		private TextureListener() {
		    mGLSurfaceView = GLSurfaceView.this;
		}
		
	    @Override
	    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
	        TaldelorLog.d(TAG, "onSurfaceTextureAvailable " + width + " " + height);
	        mGLSurfaceView.updateTextureViewSize(width, height);
	        // The Surface must exist before attach, which returns early without it.
	        mGLSurfaceView.mSurface = new Surface(st);
	        mGLSurfaceView.attach();
	    }
	    
	    @Override
	    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
	        TaldelorLog.d(TAG, "onSurfaceTextureSizeChanged " + width + " " + height);
	        mGLSurfaceView.updateTextureViewSize(width, height);
	    }
	    
	    @Override
	    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
	        TaldelorLog.d(TAG, "onSurfaceTextureDestroyed");
	        // Detaches before releasing so the player stops using the Surface first; returning
	        // true lets the TextureView release the SurfaceTexture itself.
	        mGLSurfaceView.detach();
	        mGLSurfaceView.mSurface.release();
	        mGLSurfaceView.mSurface = null;
	        return true;
	    }
	    
	    @Override
	    public void onSurfaceTextureUpdated(SurfaceTexture st) {
	    }
	};

	private TextureView mTextureView;
	private Surface mSurface;
	private TextureListener mListener = new TextureListener();
	private int mVideoWidth;
	private int mVideoHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    
    private int mDisplayMode = SCREEN_FIT;
	
    private void commonInit() {
		// The black background shows in the areas that FIT and CENTER scaling leave uncovered.
		setBackgroundColor(Color.BLACK);
		mTextureView = new TextureView(getContext());
		mTextureView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTextureView.setSurfaceTextureListener(mListener);
		addView(mTextureView);
	}

	/**构造一个直播画面显示View
	 * @see #setLivePlayer(GLPlayer)
	 */
	public GLSurfaceView(Context context) {
		super(context);
		commonInit();
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public GLSurfaceView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		commonInit();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GLSurfaceView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		commonInit();
	}

    /**消费所有触摸事件
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
    /**设置视频显示模式
     *
     * @param displayMode 可选值有SCREEN_FIT,SCREEN_STRETCH,SCREEN_FILL,SCREEN_CENTER
     * @see #SCREEN_FIT
     * @see #SCREEN_FILL
     * @see #SCREEN_STRETCH
     * @see #SCREEN_CENTER
     */
    public void setDisplayMode(int displayMode) {
        TaldelorLog.d(TAG, "setDisplayMode " + displayMode);
        // A value other than the four modes matches no case, so both scales stay 1, as in STRETCH.
        mDisplayMode = displayMode;
        updateTextureViewSize();
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }
	
	protected void setLivePlayer(GLPlayer livePlayer) {
	    // Setting the same player again does nothing; otherwise the old player is detached first,
	    // and the new one is attached if a Surface already exists.
	    if (mLivePlayer != null && mLivePlayer.get() == livePlayer)
	        return;
	    
	    detach();
	    if (livePlayer != null) {
	        mLivePlayer = new WeakReference<GLPlayer>(livePlayer);
	        attach();
	    } else {
	        mLivePlayer = null;
	    }
	}
	
	protected void setVideoSize(int width, int height) {
        TaldelorLog.d(TAG, "setVideoSize " + width + " " + height);
        mVideoWidth = width;
        mVideoHeight = height;
        updateTextureViewSize();
	}
	
    private void updateTextureViewSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        updateTextureViewSize();
	}
	
    private void updateTextureViewSize() {
        // Nothing is scaled until both the video size and the surface size are known.
        if (mSurfaceWidth == 0 || mSurfaceHeight == 0
            || mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        float scaleX = 1.0f, scaleY = 1.0f;
        // viewRatio is the view's aspect ratio divided by the video's. Example: a 1920x1080 view
        // with 640x480 video gives 921600/691200, about 1.333, so FIT scales X by 0.75 and FILL
        // scales Y by 1.333.
        float viewRatio = (float)(mSurfaceWidth * mVideoHeight) / (mSurfaceHeight * mVideoWidth);
        switch (mDisplayMode) {
        case SCREEN_FIT:
            if (viewRatio > 1.0f) {
                // view太宽了，需要把宽度缩小
                scaleX = 1.0f / viewRatio;
            } else if (viewRatio < 1.0f) {
                scaleY = viewRatio;
            }
            break;
        case SCREEN_FILL:
            if (viewRatio > 1.0f) {
                // view太宽了，需要把高度放大
                scaleY = viewRatio;
            } else if (viewRatio < 1.0f) {
                scaleX = 1.0f / viewRatio;
            }
            break;
        case SCREEN_STRETCH:
            break;
        case SCREEN_CENTER:
            // Shows the video at its own pixel size: 640x480 video in a 1920x1080 view scales by
            // 0.333 and 0.444.
            scaleX = (float)mVideoWidth / mSurfaceWidth;
            scaleY = (float)mVideoHeight / mSurfaceHeight;
            break;
        }
        
        TaldelorLog.d(TAG, "updateTextureViewSize: scaleX " + scaleX + " scaleY " + scaleY);
        Matrix transform = new Matrix();
        // Scaling pivots on the view centre, so shrunk content stays centred and enlarged content
        // is cropped equally on both sides.
        transform.setScale(scaleX, scaleY, mSurfaceWidth / 2, mSurfaceHeight / 2);
        mTextureView.setTransform(transform);
	}
	
	private void attach() {
	    // Needs both a player and a Surface; whichever of setLivePlayer and
	    // onSurfaceTextureAvailable runs second performs the attach.
	    if (mLivePlayer == null || mSurface == null) {
	        return;
	    }
	    GLPlayer player = mLivePlayer.get();
	    if (player != null) {
	        player.attachSurface(mSurface);
	    }
	}
	
	private void detach() {
	    if (mLivePlayer == null) {
	        return;
	    }
	    GLPlayer player = mLivePlayer.get();
	    if (mLivePlayer != null && player != null) {
	        player.detachSurface();
	    }
	}

}
