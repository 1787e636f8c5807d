package com.talrator.mysdk.api.features.promocode;

/**
 * A dialog that lets the player enter a promo code and reports the check's result.
 */
public interface PromoCodeDialog {
    void show(PromoCodeCallback callback);
}
