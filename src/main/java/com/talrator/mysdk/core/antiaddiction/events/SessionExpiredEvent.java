/*
 * Carries a callback for a player data response, two flags chosen at construction, and a name and
 * RID that start empty and may be filled in later through setters.
 */
package com.talrator.mysdk.core.antiaddiction.events;

import com.talrator.mysdk.core.antiaddiction.api.PlayerDataResponse;
import com.talrator.mysdk.core.antiaddiction.api.ResponseCallback;

/**
 * Event fired when the anti-addiction session has expired.
 */
public class SessionExpiredEvent {

    private ResponseCallback<PlayerDataResponse> callback;
    /**
     * These false defaults never survive, since the only constructor assigns both flags.
     */
    private boolean useForegroundActivity = false;
    private boolean showRetryDialog = false;
    /**
     * Empty strings rather than null, so getRID and getName return an empty string until a setter
     * is called.
     */
    private String RID = "";
    private String name = "";

    public SessionExpiredEvent(ResponseCallback<PlayerDataResponse> callback, boolean useForegroundActivity, boolean showRetryDialog) {
        this.callback = callback;
        this.useForegroundActivity = useForegroundActivity;
        this.showRetryDialog = showRetryDialog;
    }

    public ResponseCallback<PlayerDataResponse> getCallback() {
        return callback;
    }

    public boolean isShowRetryDialog() {
        return showRetryDialog;
    }

    public boolean isUseForegroundActivity() {
        return useForegroundActivity;
    }

    public String getRID() {
        return RID;
    }

    public void setRID(String RID) {
        this.RID = RID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
