/*
 * Holds the backend's confirmation of one payment in final fields copied from its Builder. The
 * Builder takes the payment and its verification up front and the optional fields through chained
 * with-methods, and build() copies them all into a new result. Only the status code, payment and
 * verification can be read back; the player ids, error and iap id show up only in toString().
 */
package com.talrator.mysdk.core.billing;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.security.Verification;

/**
 * The backend's signed payment confirmation. Status code 0 is the only successful payment.
 */
public class ServerPurchaseResult {

    /**
     * The payment this confirmation is for; the Builder's constructor marks it NonNull.
     */
    private final PayInfo payInfo;
    private final Verification verification;
    private final String playerID;
    private final String talraTorPlayerID;
    private final String error;
    /**
     * Because the builder leaves this at 0 unless withStatus is called, a result built without
     * withStatus reads as a successful payment.
     */
    private final int statusCode;
    private final String iapId;

    /**
     * Takes each field's value at this moment, so later with-calls on the same builder do not
     * change a result already built.
     */
    private ServerPurchaseResult(Builder builder) {
        this.payInfo = builder.payInfo;
        this.verification = builder.verification;
        this.playerID = builder.playerID;
        this.talraTorPlayerID = builder.talraTorPlayerID;
        this.error = builder.error;
        this.statusCode = builder.statusCode;
        this.iapId = builder.iapId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public Verification getVerification() {
        return verification;
    }

    @Override
    public String toString() {
        // Prints every field, including those that have no getter.
        return "ServerPurchaseResult{" +
                "payInfo=" + payInfo +
                ", verification=" + verification +
                ", playerID='" + playerID + '\'' +
                ", talraTorPlayerID='" + talraTorPlayerID + '\'' +
                ", error='" + error + '\'' +
                ", statusCode=" + statusCode +
                ", iapId='" + iapId + '\'' +
                '}';
    }

    /**
     * The status stays 0 unless withStatus sets it, and the other optional fields stay null.
     */
    public static class Builder {

        private final PayInfo payInfo;
        private final Verification verification;
        private String playerID;
        private String talraTorPlayerID;
        private String error;
        private int statusCode;
        private String iapId;

        /**
         * Only these two values are fixed at construction; the optional setters may be called in
         * any order, and a repeated call keeps the last value.
         */
        public Builder(@NonNull PayInfo payInfo, Verification verification) {
            this.payInfo = payInfo;
            this.verification = verification;
        }

        public Builder withPlayerID(String playerID) {
            this.playerID = playerID;
            return this;
        }

        public Builder withTalraTorPlayerID(String talraTorPlayerID) {
            this.talraTorPlayerID = talraTorPlayerID;
            return this;
        }

        public Builder withError(String error) {
            this.error = error;
            return this;
        }

        public Builder withStatus(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder withIapId(String iapId) {
            this.iapId = iapId;
            return this;
        }

        /**
         * May be called more than once; each call makes a new result from the builder's current
         * values.
         */
        public ServerPurchaseResult build() {
            return new ServerPurchaseResult(this);
        }
    }
}
