/*
 * Holds three identifiers, set once in the constructor and read through getters; nothing here
 * checks them for null or format.
 */
package com.talrator.mysdk.core.features.promocode;

/**
 * The game's identifiers sent with every promo code request.
 */
public final class GameInfo
{
	private final String appId;
	private final String cpId;
	private final String channelId;

	public GameInfo(String appId, String cpId, String channelId) {
		this.appId = appId;
		this.cpId = cpId;
		this.channelId = channelId;
	}

	public String getAppId() {
		return appId;
	}

	public String getCpId() {
		return cpId;
	}

	public String getChannelId() {
		return channelId;
	}
}
