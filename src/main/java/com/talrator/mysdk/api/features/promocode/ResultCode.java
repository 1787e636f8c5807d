package com.talrator.mysdk.api.features.promocode;

public enum ResultCode {
    VALID,
    INVALID,
    CHECK_FAIL,
    LOCAL_CHECK_FAIL,
    MAX_USES_REACHED,
    PROMO_OVER,
    ALREADY_USED,
    CANCELLED,
    EMPTY_CODE,
    /**
     * The server answered with an error this SDK does not know.
     */
    UNKNOWN
}
