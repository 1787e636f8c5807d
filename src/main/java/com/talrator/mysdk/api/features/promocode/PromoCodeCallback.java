/*
 * Receives the PromoCodeResult when a promo code check finishes.
 */
package com.talrator.mysdk.api.features.promocode;

public interface PromoCodeCallback {
    void onResultReceived(PromoCodeResult result);
}
