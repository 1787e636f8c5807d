package com.talrator.mysdk.api.features.textvalidation;

/**
 * Whether a text the player entered may be used in the game.
 */
public final class TextValidationResult {

    private final ResultCode resultCode;
    private final String text;

    public TextValidationResult(ResultCode resultCode, String text) {
        this.resultCode = resultCode;
        this.text = text;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getText() {
        return text;
    }

    public enum ResultCode {
        VALID,
        INVALID,
        /**
         * The text could not be checked, e.g. the server was not reachable.
         */
        CHECK_FAILED
    }
}
