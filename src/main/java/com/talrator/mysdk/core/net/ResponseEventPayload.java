/*
 * Holds the backend's answer to a payment initialization as four values set once in the
 * constructor: whether it succeeded, the receipt id, the vendor's payload and the result object,
 * each read through its getter.
 */
package com.talrator.mysdk.core.net;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Payload of the backend's answer to a payment initialization.
 */
public class ResponseEventPayload {
    private final boolean success;
    private final String receiptId;
    private final JSONObject vendorPayload;
    private final JSONObject result;

    public ResponseEventPayload(boolean success, String receiptId, JSONObject vendorPayload, JSONObject result) {
        this.success = success;
        this.receiptId = receiptId;
        this.vendorPayload = vendorPayload;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    public JSONObject getResult() {
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Both JSON objects print through their own toString, so a log line shows their full
        // content next to the success flag and receipt id.
        return "ResponseEventPayload{" +
                "success=" + success +
                ", receiptId='" + receiptId + '\'' +
                ", vendorPayload=" + vendorPayload +
                ", result=" + result +
                '}';
    }
}
