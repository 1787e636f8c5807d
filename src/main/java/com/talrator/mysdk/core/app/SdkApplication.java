package com.talrator.mysdk.core.app;

import android.app.Application;

import com.talrator.mysdk.core.plugin.AppStartup;

/**
 * Application that initializes the SDK app startup plugins on creation.
 */
public class SdkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate(), once for each process start.
        AppStartup.INSTANCE.init(getApplicationContext(), AppStartup.PLUGIN_TYPE_APP);
    }
}
