/*
 * Pairs an account with a nickname, both fixed by the constructor since no setters exist.
 */
package com.taldelor.live.core.model;

public class User {

	public User(String account, String nickname) {
		this.account = account;
		this.nickname = nickname;
	}

	private String account;
	private String nickname;

	public String getAccount()
	{
		return this.account;
	}

	public String getNickname()
	{
		return this.nickname;
	}
}
