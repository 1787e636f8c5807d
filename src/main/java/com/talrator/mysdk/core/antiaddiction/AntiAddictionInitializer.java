/*
 * Sets up the anti-addiction manager when the SDK starts and keeps it in step with the
 * ignore-anti-addiction preference. create first initialises the shared manager with the
 * application context. It then registers a preference listener before it reads the current value,
 * so the setting disables the manager whether it is already stored or turned on later.
 * dependencies lists the logger, settings and foreground-activity initializers, and create reads
 * Settings.INSTANCE straight away.
 */
package com.talrator.mysdk.core.antiaddiction;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.app.ForegroundActivityHolderInitializer;
import com.talrator.mysdk.core.log.LoggerInitializer;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.settings.SettingsInitializer;

import java.util.ArrayList;
import java.util.List;

public class AntiAddictionInitializer implements Initializer<AntiAddictionInitializer.AntiAddictionInitializerToken> {

    /**
     * Empty marker object returned by create; it carries no data.
     */
    public static class AntiAddictionInitializerToken {
    }

    // SharedPreferences holds its listeners weakly; this keeps the one below alive.
    private static SharedPreferences.OnSharedPreferenceChangeListener ignoreSettingListener;

    @Override
    @NonNull
    public AntiAddictionInitializerToken create(@NonNull final Context applicationContext) {
        AntiAddictionManager.INSTANCE.init(applicationContext);
        final AntiAddictionManager.AntiAddictionManagerInstance aaManager = AntiAddictionManager.INSTANCE.get();

        Settings.INSTANCE.getPrefs().registerOnSharedPreferenceChangeListener(ignoreSettingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Reacts only to the ignore key, and only when its new value is true; setting it
                // back to false does not re-enable the manager here.
                if (Config.IGNORE_ANTI_ADDICTION_SYSTEM.key().equals(key) &&
                        sharedPreferences.getBoolean(Config.IGNORE_ANTI_ADDICTION_SYSTEM.key(), (Boolean) Config.IGNORE_ANTI_ADDICTION_SYSTEM.defValue())) {
                    aaManager.disable();
                }
            }
        });

        // Covers a value stored before the listener was registered, because that value never
        // triggers the listener.
        if (Settings.INSTANCE.getPrefs().getBoolean(Config.IGNORE_ANTI_ADDICTION_SYSTEM.key(), (Boolean) Config.IGNORE_ANTI_ADDICTION_SYSTEM.defValue())) {
            aaManager.disable();
        }

        return new AntiAddictionInitializerToken();
    }

    @Override
    @NonNull
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> dependencies = new ArrayList<>();
        dependencies.add(LoggerInitializer.class);
        dependencies.add(SettingsInitializer.class);
        dependencies.add(ForegroundActivityHolderInitializer.class);

        return dependencies;
    }
}
