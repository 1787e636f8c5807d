/*
 * Carries one player's anti-addiction data: session and player IDs, age, optional play-time and
 * balance restrictions, and a server timestamp. Constructor fields are final. Only name and RID
 * can change, through setters, and both start as empty strings rather than null. The offline
 * service fills it with session ID "local_undefined", null restrictions, server time 0, and age -1
 * when the birthday is unknown.
 */
package com.talrator.mysdk.core.antiaddiction.api;

import androidx.annotation.Nullable;

public class PlayerDataResponse {
    private final String talratorSessionId;

    private final String talratorPlayerId;

    private final int age;

    /**
     * May be null, and the offline service always passes null, so callers check before reading
     * limits.
     */
    @Nullable
    private final Restrictions restrictions;

    /**
     * Starts empty, so getName returns null only after setName(null).
     */
    private String name = "";

    private String RID = "";

    private final long serverTime;

    public PlayerDataResponse(String talratorSessionId, String talratorPlayerId, int age,
                                 Restrictions restrictions, long serverTime) {
        this.talratorSessionId = talratorSessionId;
        this.talratorPlayerId = talratorPlayerId;
        this.age = age;
        this.restrictions = restrictions;
        this.serverTime = serverTime;
    }

    public String getTalratorSessionId() {
        return talratorSessionId;
    }

    public String getTalratorPlayerId() {
        return talratorPlayerId;
    }

    public int getAge() {
        return age;
    }

    @Nullable
    public Restrictions getRestrictions() {
        return restrictions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    public String getRID() {
        return RID;
    }

    public void setRID(String RID) { this.RID = RID; }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * Prints the IDs, age and restrictions only; name, RID and serverTime are not included.
     */
    @Override
    public String toString() {
        return "PlayerDataResponse{" +
                "talratorSessionId='" + talratorSessionId + '\'' +
                ", talratorPlayerId='" + talratorPlayerId + '\'' +
                ", age=" + age +
                ", restrictions=" + restrictions +
                '}';
    }

    /**
     * Immutable pair of play-time and balance limits; this class attaches no unit or range to
     * either value.
     */
    public static class Restrictions {
        private final int playTime;
        private final int balance;

        public Restrictions(int playTime, int balance) {
            this.playTime = playTime;
            this.balance = balance;
        }

        public int getPlayTime() {
            return playTime;
        }

        public int getBalance() {
            return balance;
        }

        @Override
        public String toString() {
            return "Restrictions{" +
                    "playTime=" + playTime +
                    ", balance=" + balance +
                    '}';
        }
    }
}
