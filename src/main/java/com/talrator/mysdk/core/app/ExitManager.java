package com.talrator.mysdk.core.app;

import android.app.Activity;

import com.talrator.mysdk.api.app.ExitCallback;
import com.talrator.mysdk.core.log.Logger;

/**
 * Runs the SDK's exit flow: the default exit dialog on the foreground activity.
 */
public enum ExitManager {
    INSTANCE;

    private static final Logger log = Logger.getLogger(ExitManager.class);

    public void exit(final ExitCallback callback) {
        log.i("MySDK_Common", "Exit flow started");
        // Queued by the executor until an activity is in the foreground.
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                new DefaultExitDialog(activity, callback).show();
            }
        });
    }
}
