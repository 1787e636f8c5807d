/*
 * Immutable report of remaining balance and remaining play time for a play-time sync. The offline
 * service fails that call without reading it. Both values are plain ints with no range check.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class SyncRequest {
    private final int remainingBalance;
    private final int remainingPlaytime;

    public SyncRequest(int remainingBalance, int remainingPlaytime) {
        this.remainingBalance = remainingBalance;
        this.remainingPlaytime = remainingPlaytime;
    }

    public int getRemainingBalance() {
        return remainingBalance;
    }

    public int getRemainingPlaytime() {
        return remainingPlaytime;
    }

    @Override
    public String toString() {
        return "SyncRequest{" +
                "remainingBalance=" + remainingBalance +
                ", remainingPlaytime=" + remainingPlaytime +
                '}';
    }
}
