package com.talrator.mysdk.core.billing;

/**
 * Codes travel in ErrorResponse. BillerManager compares errCode values (UNKNOWN_ORDER leads to a
 * re-report), so changing a number changes how a failure is handled.
 */
public enum BillingErrorCode {

    SERVICE_NOT_INITIALIZED(1), // BillingService used before initialize
    TIMED_OUT(2),               // No answer from the backend in time
    ERROR_RESPONSE(3),          // Backend answered with an error event
    JSON_ERROR(4),              // Error when building or parsing billing JSON
    UNKNOWN_ORDER(5),           // Backend does not know the order
    MQTT_SERVICE_ERROR(6),      // MQTT subscription failed
    ;

    private final int errCode;

    BillingErrorCode(final int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

}
