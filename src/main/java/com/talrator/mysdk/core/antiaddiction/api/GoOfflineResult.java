/*
 * Holds a SUCCESS or FAILED code and a message, both fixed in the constructor and neither
 * null-checked.
 */
package com.talrator.mysdk.core.antiaddiction.api;

/**
 * Outcome of ending the player's anti-addiction session on the server.
 */
public class GoOfflineResult {

    public enum ResultCode {
        SUCCESS,
        FAILED
    }

    private final ResultCode resultCode;
    /**
     * Free text next to the code; nothing here requires it to be set.
     */
    private final String message;

    public GoOfflineResult(ResultCode resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }
}
