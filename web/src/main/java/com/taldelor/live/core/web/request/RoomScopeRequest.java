/*
 * Sends a room-scoped call to the web API as a JSON POST and hands the reply text to the
 * response's own parse. When a session is set and marked invalid, execute first renews its access
 * token under the session lock, choosing the token request by room id type. sendRequest then posts
 * the body built by the subclass's encodeParam, with the session token as the Authorization
 * header. A 401 after parsing marks the session invalid again, so the next call renews the token
 * first. Each return path of execute posts the callback to the UI handler, with status -102 when
 * the request was cancelled.
 */
package com.taldelor.live.core.web.request;

import com.taldelor.live.core.ApiCallback;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.GLRoomSessionFactory;
import com.taldelor.live.core.model.RoomIdType;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StringUtil;
import com.taldelor.live.core.web.http.Request;
import com.taldelor.live.core.web.http.Response;
import com.taldelor.live.core.web.response.AccessTokenResponse;
import com.taldelor.live.core.web.response.RoomScopeResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RoomScopeRequest<T extends Response> extends Request<T> {

	private static final String TAG = RoomScopeRequest.class.getName();

	/**
	 * When null, no token is renewed and no Authorization header is sent.
	 */
	private GLRoomSession session;

	/**
	 * Held in a field so onAbort, called from another thread, can disconnect it; the assignment
	 * and the abort both hold this object's monitor.
	 */
	private HttpURLConnection connection;

	public RoomScopeRequest() {
		super(null);
		// getMethod runs here, before any subclass field is assigned, so it must return a
		// constant; SetLiveStatus, for example, gives the base URL followed by "SetLiveStatus".
		setUrl(GLConfig.webApiUrl + getMethod());
	}

	@Override
	public RoomScopeResponse execute() {
		try {
			if (session != null) {
				// Requests sharing a session renew the token at most once at a time: the first one
				// inside sets the session valid, and later ones find it valid and skip the
				// renewal.
				synchronized (session.getLock()) {
					if (!session.getIsValid().get()) {
						RoomScopeRequest request;
						// THIRD picks the token request for third-party room ids; any other type
						// picks the Taldelor one, with the same arguments.
						if (session.getRoomIdType() == RoomIdType.THIRD) {
							request = new AccessTokenByThirdRoomId(
									"room",
									session.getRoomId(), session.getPwd(),
									session.getNickName());
						} else {
							request = new AccessTokenByTaldelorRoomId(
									"room",
									session.getRoomId(), session.getPwd(),
									session.getNickName());
						}
						// The token response holds the session so that its parse can write the new
						// token and role into it.
						AccessTokenResponse response = new AccessTokenResponse();
						request.setResponse(response);
						response.setSession(session);
						request.execute();
						// A failed token request ends this request with its status (401 for
						// refused credentials), and the method itself is never sent.
						if (response.getStatus() != HttpURLConnection.HTTP_OK) {
							getResponse().setStatus(
									response.getStatus());
							dispatchCallback();
							return (RoomScopeResponse) getResponse();
						}
						session.getIsValid().set(true);
					}
				}
			}

			// Null when sendRequest failed; what parse then does depends on the response class.
			String result = sendRequest();
			((RoomScopeResponse) getResponse()).parse(result);

			// A 401 means the server refused the token. This request is not retried, but clearing
			// validity makes the next execute on this session fetch a new token first.
			if (getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED && session != null) {
				synchronized (session.getLock()) {
					session.getIsValid().set(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one thrown by parse, ends the request with status -101.
			getResponse().setStatus(-101);
		}

		dispatchCallback();
		return (RoomScopeResponse) getResponse();
	}

	private void dispatchCallback() {
		// Cancellation replaces whatever status was set, even 200.
		if (isCancel()) {
			getResponse().setStatus(-102);
		}

		// The callback runs later on the UI handler's thread and reads the response as it stands
		// then.
		GLRoomSessionFactory.getInstance().getUiHandler()
				.post(new Runnable() {
					@Override
					public void run() {
						ApiCallback callback = getCallback();

						// Exceptions from the callback are printed here instead of reaching the
						// handler's thread.
						try {
							if (callback != null) {
								callback.onCallback(getResponse());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Adds the call's fields to the given object and returns the object to send.
	 */
	protected abstract JSONObject encodeParam(JSONObject jsonObject) throws JSONException;

	protected abstract String getMethod();

	@Override
	public void onAbort() {
		// Shares the monitor with the assignment in sendRequest, so an abort that comes before the
		// connection is opened finds nothing to disconnect.
		synchronized (this) {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String sendRequest() {
		OutputStream os = null;
		InputStream is = null;

		try {
			URL url = new URL(getUrl());

			synchronized (this) {
				connection = (HttpURLConnection) url.openConnection();
				// 30 * 1000 gives 30000 ms for both the connect and the read timeout.
				connection.setConnectTimeout(30 * 1000);
				connection.setReadTimeout(30 * 1000);
			}

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Accept",
					"application/json");
			connection.addRequestProperty("Content-Type",
					"application/json");
			if (session != null) {
				connection.addRequestProperty("Authorization",
						StringUtil.escapeNull(session.getAccessToken()));
			}
			connection.connect();

			// The body is built only after the stream is open, so a JSONException from encodeParam
			// falls into the catch below and the method returns null.
			os = connection.getOutputStream();
			JSONObject params = new JSONObject();
			params = encodeParam(params);

			TaldelorLog.d(TAG, getUrl());
			TaldelorLog.d(TAG, "params: " + params.toString());

			byte[] bytes = StringUtil.getBytes(params.toString());
			os.write(bytes, 0, bytes.length);

			// Reading the response code finishes sending the request.
			int retCode = connection.getResponseCode();
			// Any code other than 200 goes to the catch below, so the method returns null and
			// leaves the response status as it was.
			if (retCode != HttpURLConnection.HTTP_OK) {
				TaldelorLog.d(TAG, "http failed: " + retCode);

				throw new NullPointerException();
			}
			// Set before parsing because BaseResponse and SetLiveStatusResponse parse the body
			// only when the status is already 200.
			getResponse().setStatus(retCode);

			is = connection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));

			StringBuilder sb = new StringBuilder();
			String line = "";
			// Lines are joined without separators, which leaves a JSON body's meaning unchanged.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The finally block disconnects in every case, so a later onAbort only reaches a
			// connection that is already closed.
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Reached only after an exception.
		return null;
	}

	public GLRoomSession getSession() {
		return session;
	}

	public void setSession(GLRoomSession session) {
		this.session = session;
	}

	public class TrustAllManager implements X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
		}
	}
}
