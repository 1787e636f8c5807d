package com.talrator.mysdk.api.advertising;

import androidx.annotation.NonNull;

/**
 * A reward for watching a video ad: an amount of a game-defined type.
 */
public final class Reward {

    private final String type;
    private final int amount;

    public Reward(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @NonNull
    @Override
    public String toString() {
        return "Reward{" +
                "type='" + type + '\'' +
                ", amount=" + amount +
                '}';
    }
}
