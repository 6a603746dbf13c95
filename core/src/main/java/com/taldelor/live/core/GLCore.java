package com.taldelor.live.core;

import android.content.Context;

import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.core.utils.TaldelorLog;

import java.util.HashMap;

/**
 * Keeps room sessions keyed by their credentials and remembers the one last created or reused.
 */
public class GLCore {
	private static HashMap<String, GLRoomSession> sessions;
	private static GLRoomSession currentSession;

	/**
	 * Must run before createSession, because the session map is made here. The route lookup starts
	 * at once, with no callback.
	 */
	public static void registerApp(Context context, String appkey, String accessSecret,
								   String companyId) {
		GLConfig.appkey = appkey;
		GLConfig.accessSecret = accessSecret;
		GLConfig.companyId = companyId;
		GLConfig.getRouteConfig(null);
		// Calling this again drops every session registered before.
		sessions = new HashMap<>();
	}

	public static void setDebugLogEnbaled(boolean debug_log_enbaled) {
		TaldelorLog.init(debug_log_enbaled);
	}

	/**
	 * 每个房间创建一个room session<br>
	 * 不同房间, 正常情况下用户具有不同的昵称和密码, 但也存在个别用户具有相同的昵称和房间密码进入不同房间<br>
	 * 三个属性都相同的情况属于非正常用户, 该情况下视为同一房间用户
	 *
	 * @param roomId room_id
	 * @param pwd    api的pwd
	 * @param name   api的username
	 * @param type   api的room_id_type
	 */
	public static GLRoomSession createSession(String roomId, String pwd, String name,
											  RoomIdType type) {
		// The same room id, password, name and type give back the same session object instead of a
		// new one.
		String key = buildSessionKey(roomId, pwd, name, type);
		GLRoomSession session = sessions.get(key);
		if (session == null) {
			session = new GLRoomSession(roomId, pwd, name, type);
			sessions.put(key, session);
		}
		currentSession = session;
		return session;
	}

	public static void destroySession(GLRoomSession session) {
		if (session == null) {
			return;
		}
		// The key is rebuilt from the session's current fields, so changing them with the setters
		// after creation leaves the old entry in the map.
		sessions.remove(buildSessionKey(session.getRoomId(), session.getPwd(), session.getNickName(), session.getRoomIdType()));
		session.destroy();

		if (session.equals(currentSession)) {
			currentSession = null;
		}
	}

	/**
	 * 当前正在播放的session
	 * @return GLRoomSession
	 */
	public static GLRoomSession currentSession() {
		return currentSession;
	}

	private static String buildSessionKey(String roomId, String pwd, String name,
										  RoomIdType type) {
		// The fields are joined with a separator, so "ab"+"c" and "a"+"bc" give different keys.
		// type must not be null here.
		return roomId + '\0' + pwd + '\0' + name + '\0' + type.ordinal();
	}
}
