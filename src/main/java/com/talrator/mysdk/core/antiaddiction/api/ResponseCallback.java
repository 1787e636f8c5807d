package com.talrator.mysdk.core.antiaddiction.api;

/**
 * Each offline service call invokes exactly one of these.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);

    void onFailure(int status, String error);
}
