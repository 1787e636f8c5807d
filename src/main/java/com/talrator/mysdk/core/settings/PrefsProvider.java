package com.talrator.mysdk.core.settings;

import android.content.SharedPreferences;

/**
 * Source of the preferences a component reads and writes.
 */
public interface PrefsProvider {
    SharedPreferences getPrefs();
}
