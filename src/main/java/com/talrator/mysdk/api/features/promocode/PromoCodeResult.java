/*
 * Built only through the nested Builder, which requires the code and its ResultCode and can also
 * take rewards and a verification. build hands the builder to the private constructor. The rewards
 * list is copied on the way in and on every read, so neither the builder's caller nor a reader of
 * getRewards can change a built result.
 */
package com.talrator.mysdk.api.features.promocode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.security.Verification;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable result of a promo code check.
 */
public final class PromoCodeResult {

    private final String promoCode;
    private final ResultCode resultCode;
    private final List<Reward> rewards;
    @Nullable
    private final Verification verification;

    private PromoCodeResult(Builder builder) {
        this.promoCode = builder.promoCode;
        this.resultCode = builder.resultCode;
        // Each result gets its own list, apart from the builder's.
        this.rewards = new ArrayList<>(builder.rewards);
        this.verification = builder.verification;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Empty unless the code is valid.
     */
    public List<Reward> getRewards() {
        // Returns a fresh copy, so adding to or clearing the returned list leaves this result
        // unchanged; the immutable Reward items themselves are shared.
        return new ArrayList<>(rewards);
    }

    /**
     * Verification of the code and its rewards, or null when there is none.
     */
    @Nullable
    public Verification getVerification() {
        return verification;
    }

    @NonNull
    @Override
    public String toString() {
        return "PromoCodeResult{" +
                "promoCode='" + promoCode + '\'' +
                ", resultCode=" + resultCode +
                ", rewards=" + rewards +
                ", verification=" + verification +
                '}';
    }

    public static final class Builder {

        private final String promoCode;
        private final ResultCode resultCode;
        /**
         * Starts empty, so a result built without withRewards has an empty list, not null.
         */
        private List<Reward> rewards = new ArrayList<>();
        private Verification verification;

        public Builder(String promoCode, ResultCode resultCode) {
            this.promoCode = promoCode;
            this.resultCode = resultCode;
        }

        public Builder withRewards(List<Reward> rewards) {
            // Copies the argument, so later changes to the caller's list do not reach the result;
            // a null list throws NullPointerException here.
            this.rewards = new ArrayList<>(rewards);
            return this;
        }

        public Builder withVerification(Verification verification) {
            this.verification = verification;
            return this;
        }

        public PromoCodeResult build() {
            return new PromoCodeResult(this);
        }
    }
}
