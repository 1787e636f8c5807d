/*
 * Carries four values fixed in the constructor, with one getter each. None of them is null-checked
 * or copied, so the PayInfo and JSONObject are the very objects the biller passed in. Later edits
 * to that JSONObject show through getVendorPayload.
 */
package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;

import org.json.JSONObject;

/**
 * What a Biller reports from doBilling: its name, the payment, the outcome on the biller's side
 * and the vendor's payment details.
 */
public class BillerPurchaseResult {

    private final String biller;
    private final PayInfo payInfo;
    /**
     * The biller's own outcome, SUCCESS, FAILED or CANCELED, from the billing ResultCode.
     */
    private final ResultCode resultCode;
    private final JSONObject vendorPayload;

    public BillerPurchaseResult(String biller, PayInfo payInfo, ResultCode resultCode, JSONObject vendorPayload) {
        this.biller = biller;
        this.payInfo = payInfo;
        this.resultCode = resultCode;
        this.vendorPayload = vendorPayload;
    }

    public String getBiller() {
        return biller;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    @Override
    public String toString() {
        // Embeds PayInfo.toString and the JSONObject's JSON text.
        return "BillerPurchaseResult{" +
                "biller='" + biller + '\'' +
                ", payInfo=" + payInfo +
                ", resultCode=" + resultCode +
                ", vendorPayload=" + vendorPayload +
                '}';
    }
}
