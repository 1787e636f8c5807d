/*
 * Holds the SharedPreferences passed to initialize and exposes it through PrefsProvider; getPrefs
 * returns null before that.
 */
package com.talrator.mysdk.core.settings;

import android.content.SharedPreferences;

public enum Settings implements PrefsProvider {
    INSTANCE;

    private SharedPreferences prefs;

    void initialize(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public SharedPreferences getPrefs() {
        return prefs;
    }
}
