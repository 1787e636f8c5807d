/*
 * Receives the outcome of a payment as a single BillingResult.
 */
package com.talrator.mysdk.api.billing;

public interface PayCallback {

    void onBillingResult(BillingResult result);
}
