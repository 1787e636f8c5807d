/*
 * An immutable error code and message pair passed to Callback.onFailure, with a toString for
 * logging.
 */
package com.talrator.mysdk.core.util;

import androidx.annotation.NonNull;

/**
 * Error code and message handed to {@link Callback#onFailure}.
 */
public class ErrorResponse {
    private final int errCode;
    private final String errMsg;

    public ErrorResponse(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @NonNull
    @Override
    public String toString() {
        // The message is quoted, so an empty message shows as '' instead of vanishing from the log
        // line.
        return "ErrorResponse{" +
                "errCode=" + errCode +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
