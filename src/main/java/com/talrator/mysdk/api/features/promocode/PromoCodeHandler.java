package com.talrator.mysdk.api.features.promocode;

public interface PromoCodeHandler {
    /**
     * Checks the code and reports the result to the callback. Checking does not use the code up.
     */
    void checkPromoCode(String promoCode, PromoCodeCallback callback);

    /**
     * Marks the code as used, to be called once its rewards were given to the player.
     */
    void setPromoCodeUsed(String promoCode);
}
