package com.taldelor.live.core.model;

/**
 * The role a room token grants, as the token reply numbers it.
 */
public enum Role {
	/** 1: the room's host */
	HOST,
	/** 2: a viewer */
	VIEWER;

	public static Role getRole(int role) {
		switch (role) {
			case 1:
				return HOST;
			case 2:
				return VIEWER;
			// Any other number, including 0 for a missing role, gives null.
			default:
				return null;
		}
	}
}
