package com.talrator.mysdk.core.billing;

/**
 * Told when a payment process starts and when it ends; every onStart is followed by one onFinish.
 */
public interface PaymentProcessListener {

    void onStart();

    void onFinish();
}
