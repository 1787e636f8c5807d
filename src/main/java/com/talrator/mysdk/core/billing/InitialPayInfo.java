package com.talrator.mysdk.core.billing;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.PayInfo;

/**
 * The game's PayInfo as a payment starts: a copy of it with the request id (which the backend's
 * initialization answer must echo as request_id), the creation time and the logged-in player id.
 */
public final class InitialPayInfo extends PayInfo {

    private InitialPayInfo(PayInfo.Builder builder) {
        super(builder);
    }

    public static final class Builder {

        private final PayInfo.Builder payInfoBuilder;

        public Builder(@NonNull PayInfo payInfo, String requestId, long timestamp, String talraTorPlayerId) {
            this.payInfoBuilder = new PayInfo.Builder(payInfo)
                    .withRequestID(requestId)
                    .withCreateTime(timestamp)
                    .withTalraTorPlayerID(talraTorPlayerId);
        }

        public InitialPayInfo build() {
            return new InitialPayInfo(payInfoBuilder);
        }
    }
}
