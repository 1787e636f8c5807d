package com.talrator.mysdk.core.antiaddiction.api;

/**
 * Receives the outcome of one AntiAddictionApiService call: onResponse with the result, or
 * onFailure with an error code and message.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);

    void onFailure(int status, String error);
}
