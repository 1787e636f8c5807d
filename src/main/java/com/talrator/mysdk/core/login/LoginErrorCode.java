package com.talrator.mysdk.core.login;

/**
 * Codes start at 1 and travel in ErrorResponse. LoginManager compares errCode values, so changing
 * a number changes how a failure is handled.
 */
public enum LoginErrorCode {

    NONE(1),
    USER_CANCELLED(2),          // User cancelled login
    NETWORK_ERROR(3),           // Network related error
    AUTHENTICATION_FAILED(4),   // Authentication failed
    LOGIN_JSON_ERROR(5),        // Error when reading or processing login related JSON data
    TIMED_OUT(6),               // Login has timed out
    MISSING_TALRATOR_PLAYER_ID(7), // Missing Talrator playerID
    MULTI_LOGIN_ERROR(8),       // Error in the multi-login process
    ;

    private final int errCode;

    LoginErrorCode(final int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

}
