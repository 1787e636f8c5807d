/*
 * Immutable request setting balance and play-time limits for one player of a given provider. The
 * constructor takes balance before playTime, the reverse of the Restrictions constructor in
 * PlayerDataResponse, so keep the argument order straight when converting between the two. Neither
 * value is range-checked.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class SetRestrictionsRequest {
    private final String provider;
    private final String providerPlayerId;
    private final int balance;
    private final int playTime;

    public SetRestrictionsRequest(String provider, String providerPlayerId, int balance, int playTime) {
        this.provider = provider;
        this.providerPlayerId = providerPlayerId;
        this.balance = balance;
        this.playTime = playTime;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderPlayerId() {
        return providerPlayerId;
    }

    public int getBalance() {
        return balance;
    }

    public int getPlayTime() {
        return playTime;
    }

    @Override
    public String toString() {
        return "SetRestrictionsRequest{" +
                "provider='" + provider + '\'' +
                ", providerPlayerId='" + providerPlayerId + '\'' +
                ", balance=" + balance +
                ", playTime=" + playTime +
                '}';
    }
}
