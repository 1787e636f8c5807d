/*
 * Bundles a name and RID with a callback for a player data response; all three are set once by the
 * constructor and only read afterward, as there are no setters.
 */
package com.talrator.mysdk.core.antiaddiction.events;

import com.talrator.mysdk.core.antiaddiction.api.PlayerDataResponse;
import com.talrator.mysdk.core.antiaddiction.api.ResponseCallback;

/**
 * An event that is fired when a RID check is needed.
 */
public class RIDCheckNeededEvent {

    private ResponseCallback<PlayerDataResponse> callback;
    private String name;
    private String RID;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public RIDCheckNeededEvent(ResponseCallback<PlayerDataResponse> callback, String name, String RID) {
        this.callback = callback;
        this.name = name;
        this.RID = RID;
    }

    public ResponseCallback<PlayerDataResponse> getCallback() {
        return callback;
    }

    public String getName() {
        return name;
    }

    public String getRID() {
        return RID;
    }
}
