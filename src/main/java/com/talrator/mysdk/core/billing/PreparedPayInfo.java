package com.talrator.mysdk.core.billing;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.PayInfo;

import org.json.JSONObject;

/**
 * A payment the backend has initialized: a copy of the initial PayInfo whose order id is the
 * backend's receipt id, with the vendor payload and result the backend returned for the biller.
 */
public final class PreparedPayInfo extends PayInfo {

    private final JSONObject vendorPayload;
    private final JSONObject result;

    private PreparedPayInfo(Builder builder) {
        super(builder.payInfoBuilder);
        this.vendorPayload = builder.vendorPayload;
        this.result = builder.result;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    public JSONObject getResult() {
        return result;
    }

    public static final class Builder {

        private final PayInfo.Builder payInfoBuilder;
        private final JSONObject vendorPayload;
        private final JSONObject result;

        public Builder(@NonNull PayInfo payInfo, String receiptId, JSONObject vendorPayload, JSONObject result) {
            this.payInfoBuilder = new PayInfo.Builder(payInfo).withOrderID(receiptId);
            this.vendorPayload = vendorPayload;
            this.result = result;
        }

        public PreparedPayInfo build() {
            return new PreparedPayInfo(this);
        }
    }
}
