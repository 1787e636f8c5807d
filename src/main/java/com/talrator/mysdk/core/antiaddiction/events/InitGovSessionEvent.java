/*
 * Carries an optional callback for a session-init response and a retry flag; the callback is fixed
 * at construction, while the flag defaults to true and can be changed afterward.
 */
package com.talrator.mysdk.core.antiaddiction.events;

import com.talrator.mysdk.core.antiaddiction.api.ResponseCallback;
import com.talrator.mysdk.core.antiaddiction.api.SessionInitResponse;

/**
 * Event fired to initialize an anti-addiction session.
 */
public class InitGovSessionEvent {

    private ResponseCallback<SessionInitResponse> callback;
    private boolean retryAllowed = true;

    public InitGovSessionEvent(ResponseCallback<SessionInitResponse> callback) {
        this.callback = callback;
    }

    /**
     * Leaves the callback null, so code reading getCallback must allow for null.
     */
    public InitGovSessionEvent(){
        this(null);
    }

    public ResponseCallback<SessionInitResponse> getCallback() {
        return callback;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public void setRetryAllowed(boolean retryAllowed) {
        this.retryAllowed = retryAllowed;
    }
}
