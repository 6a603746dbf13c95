package com.taldelor.live.player;

/// <summary>
/// 标识播放器返回码
/// </summary>
public interface Code {
	/// <summary>
	/// 成功
	/// </summary>
	public final int SUCCESS = 200;

	/// <summary>
	/// 出错
	/// </summary>
	public final int FAILED = 300;

	/**
	 * Returned to the listener when the app token shows the user unbound or fails to verify;
	 * unlike the other failures it is positive.
	 */
	public final int VERIFY_FAILED = 401;

	/// <summary>
	/// 获取直播连接失败
	/// </summary>
	public final int GET_LIVE_STATE_FAILED = -101;

	/// <summary>
	/// 网络断开
	/// </summary>
	public final int NETWORK_DISCONNECT = -102;

	/// <summary>
	/// 获取播放地址失败
	/// </summary>
	public final int GET_LIVE_URL_FAILED = -103;

	/// <summary>
	/// 直播还没开始
	/// </summary>
	public final int LIVE_NOT_STARTTEDYET = -104;

}
