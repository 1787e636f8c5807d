/*
 * Parses the detail object of an error event into three immutable fields, with defaults where a
 * key is absent, so any detail object yields a payload.
 */
package com.talrator.mysdk.core.net;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The error detail of an "error" backend event: {"error_code", "error_num", "error_msg"}.
 */
public class ErrorEventPayload {
    private final String errorCode;
    private final int errorNum;
    private final String errorMsg;

    public ErrorEventPayload(JSONObject detail) {
        this.errorCode = detail.optString("error_code");
        // A missing or unconvertible error_num becomes -1, while absent error_code and error_msg
        // become empty strings rather than null.
        this.errorNum = detail.optInt("error_num", -1);
        this.errorMsg = detail.optString("error_msg");
    }

    @NonNull
    @Override
    public String toString() {
        return "ErrorEventPayload{" +
                "errorCode='" + errorCode + '\'' +
                ", errorNum=" + errorNum +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
