/*
 * Holds an access token with its lifetime, role and user status, and judges expiry against the
 * moment the object was created.
 */
package com.taldelor.live.core.model;

import android.text.TextUtils;

public class AuthToken {
	private String accessToken;
	private long expiresIn;
	private Role role;
	/**
	 * Creation time in whole seconds since the epoch; expiresIn is added to it as seconds.
	 */
	private long issuedAt = System.currentTimeMillis() / 1000;
	private int userStatus;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public Role getRole() {
		return role;
	}

	/**
	 * A token counts as expired 1800 seconds early: issued at 1000 with expiresIn 7200, it is
	 * expired once the clock reaches 6400. A null or empty token is always expired.
	 */
	public boolean isExpired() {
		if (TextUtils.isEmpty(accessToken)) {
			return true;
		}

		return (issuedAt + expiresIn - 1800) <= (System.currentTimeMillis() / 1000);
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public void setUserStatus(int userStatus){
		this.userStatus=userStatus;
	}
	public int getUserStatus()
	{
		return userStatus;
	}
}
