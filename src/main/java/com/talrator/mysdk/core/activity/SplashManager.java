package com.talrator.mysdk.core.activity;

import android.content.Intent;

import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Tells the splash screens where to go next: the game's main activity named by the MAIN_ACTIVITY
 * setting.
 */
public enum SplashManager {
    INSTANCE;

    public boolean hasNext() {
        return getMainActivityName() != null;
    }

    public Intent getNextIntent() {
        return new Intent().setClassName(ResourceProvider.INSTANCE.getContext(), getMainActivityName());
    }

    private String getMainActivityName() {
        return Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), (String) Config.MAIN_ACTIVITY.defValue());
    }
}
