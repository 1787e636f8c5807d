/*
 * Immutable reply with the remaining play time and balance after a sync. Its constructor takes
 * play time first while SyncRequest takes balance first, so the argument order differs between the
 * two.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class SyncResponse {
    private final int remainingPlayTime;
    private final int remainingBalance;

    public SyncResponse(int remainingPlayTime, int remainingBalance) {
        this.remainingPlayTime = remainingPlayTime;
        this.remainingBalance = remainingBalance;
    }

    public int getRemainingPlayTime() {
        return remainingPlayTime;
    }

    public int getRemainingBalance() {
        return remainingBalance;
    }

    @Override
    public String toString() {
        return "PlayTimeSyncResponse{" +
                "remainingPlayTime=" + remainingPlayTime +
                ", remainingBalance=" + remainingBalance +
                '}';
    }
}
