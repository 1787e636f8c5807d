package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;

import org.json.JSONObject;

/**
 * What a Biller hands back from initialize(): the payment, its own name and the vendor data the
 * backend needs to initialize the payment.
 */
public class PaymentInitialization {

    private final PayInfo payInfo;
    private final String billerName;
    private final JSONObject vendorPayload;

    public PaymentInitialization(PayInfo payInfo, String billerName, JSONObject vendorPayload) {
        this.payInfo = payInfo;
        this.billerName = billerName;
        this.vendorPayload = vendorPayload;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public String getBillerName() {
        return billerName;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    @Override
    public String toString() {
        return "PaymentInitialization{" +
                "payInfo=" + payInfo +
                ", billerName='" + billerName + '\'' +
                ", vendorPayload=" + vendorPayload +
                '}';
    }
}
