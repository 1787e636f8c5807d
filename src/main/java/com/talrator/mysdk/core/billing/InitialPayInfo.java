package com.talrator.mysdk.core.billing;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.PayInfo;

/**
 * The game's PayInfo as a payment starts: a copy of it with the request id (the receipt id the
 * backend's initialization answer must echo), the creation time and the logged-in player id.
 */
public final class InitialPayInfo extends PayInfo {

    private InitialPayInfo(PayInfo.Builder builder) {
        super(builder);
    }

    public static final class Builder {

        private final PayInfo.Builder payInfoBuilder;

        public Builder(@NonNull PayInfo payInfo, String receiptId, long timestamp, String playerId) {
            this.payInfoBuilder = new PayInfo.Builder(payInfo)
                    .withRequestID(receiptId)
                    .withCreateTime(timestamp)
                    .withTalraTorPlayerID(playerId);
        }

        public InitialPayInfo build() {
            return new InitialPayInfo(payInfoBuilder);
        }
    }
}
