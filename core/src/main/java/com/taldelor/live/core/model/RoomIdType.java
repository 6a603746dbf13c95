package com.taldelor.live.core.model;

/**
 * Where a room id comes from: a room of this service, or a third party's room, which is
 * addressed as roomId@companyId.
 */
public enum RoomIdType {
	TALDELOR,
	/**
	 * RoomTokenRequest joins every room id this way, whatever its type.
	 */
	THIRD
}
