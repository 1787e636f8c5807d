package com.talrator.mysdk.api.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable payment information, built only through Builder. The game sets the item and its own
 * ids; the SDK fills in the request id, order id, creation time and player id on copies made
 * while the payment runs. Any field not set stays null (createTime stays 0).
 */
public class PayInfo {

    private final IAPInfo iapInfo;
    @Nullable
    private final String requestID;
    @Nullable
    private final String orderID;
    private final long createTime;
    @Nullable
    private final String talraTorPlayerID;
    @Nullable
    private final String customID;
    @Nullable
    private final String extraInfo;
    @Nullable
    private final String playerID;

    protected PayInfo(Builder builder) {
        this.iapInfo = builder.iapInfo;
        this.requestID = builder.requestID;
        this.orderID = builder.orderID;
        this.createTime = builder.createTime;
        this.talraTorPlayerID = builder.talraTorPlayerID;
        this.customID = builder.customID;
        this.extraInfo = builder.extraInfo;
        this.playerID = builder.playerID;
    }

    public IAPInfo getIAPInfo() {
        return iapInfo;
    }

    /**
     * Id of the payment initialization request sent to the backend.
     */
    @Nullable
    public String getRequestID() {
        return requestID;
    }

    /**
     * The backend's receipt id of the payment.
     */
    @Nullable
    public String getOrderID() {
        return orderID;
    }

    /**
     * Server time (UTC ms) when the payment was started, -1 when server time was not known.
     */
    public long getCreateTime() {
        return createTime;
    }

    @Nullable
    public String getTalraTorPlayerID() {
        return talraTorPlayerID;
    }

    @Nullable
    public String getCustomID() {
        return customID;
    }

    @Nullable
    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * The game's own id of the player.
     */
    @Nullable
    public String getPlayerID() {
        return playerID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "iapInfo=" + iapInfo +
                ", requestID='" + requestID + '\'' +
                ", orderID='" + orderID + '\'' +
                ", createTime=" + createTime +
                ", talraTorPlayerID='" + talraTorPlayerID + '\'' +
                ", customID='" + customID + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                ", playerID='" + playerID + '\'' +
                '}';
    }

    public static class Builder {

        private final IAPInfo iapInfo;
        private String requestID;
        private String orderID;
        private long createTime;
        private String talraTorPlayerID;
        private String customID;
        private String extraInfo;
        private String playerID;

        public Builder(@NonNull IAPInfo iapInfo) {
            this.iapInfo = iapInfo;
        }

        /**
         * Copy constructor: starts from every field of payInfo.
         */
        public Builder(@NonNull PayInfo payInfo) {
            this.iapInfo = payInfo.iapInfo;
            this.requestID = payInfo.requestID;
            this.orderID = payInfo.orderID;
            this.createTime = payInfo.createTime;
            this.talraTorPlayerID = payInfo.talraTorPlayerID;
            this.customID = payInfo.customID;
            this.extraInfo = payInfo.extraInfo;
            this.playerID = payInfo.playerID;
        }

        public Builder withRequestID(String requestID) {
            this.requestID = requestID;
            return this;
        }

        public Builder withOrderID(String orderID) {
            this.orderID = orderID;
            return this;
        }

        public Builder withCreateTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder withTalraTorPlayerID(String talraTorPlayerID) {
            this.talraTorPlayerID = talraTorPlayerID;
            return this;
        }

        public Builder withCustomID(String customID) {
            this.customID = customID;
            return this;
        }

        public Builder withExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder withPlayerID(String playerID) {
            this.playerID = playerID;
            return this;
        }

        public PayInfo build() {
            return new PayInfo(this);
        }
    }
}
