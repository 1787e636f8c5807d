/*
 * Fills the SDK's private preferences at start-up and hands them to the Settings singleton.
 * create() writes through one editor: an installation id and time on first run only, the SDK
 * version, the game's version code and name, then each Config key the manifest meta-data supplies,
 * stored as the type of that key's default. It commits, then initializes Settings.
 * LoggerInitializer is declared as a dependency, so logging is set up first.
 */
package com.talrator.mysdk.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.BuildConfig;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.log.LoggerInitializer;
import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Opens the "mysdk_prefs" preferences for {@link Settings}, stores the installation id and time once,
 * the game and SDK versions, and every {@link Config} value the application's manifest meta-data
 * sets.
 */
public class SettingsInitializer implements Initializer<Settings> {

    private static final Logger logger = Logger.getLogger(SettingsInitializer.class);

    @NonNull
    @Override
    public Settings create(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mysdk_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The id and time are written together only when no id exists yet, so both stay fixed
        // across later launches.
        if (!prefs.contains(Config.INSTALLATION_ID.key())) {
            editor.putString(Config.INSTALLATION_ID.key(), UUID.randomUUID().toString());
            editor.putLong(Config.INSTALLATION_TIME.key(), System.currentTimeMillis());
        }
        // Version values are rewritten on every launch, so they follow app updates.
        editor.putString(Config.MYSDK_VERSION.key(), BuildConfig.MYSDK_VERSION);

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            editor.putInt(Config.GAME_VERSION_CODE.key(), packageInfo.versionCode);
            editor.putString(Config.GAME_VERSION_NAME.key(), packageInfo.versionName);

            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            for (Config config : Config.values()) {
                // Meta-data is applied after the values written above, so a manifest entry for the
                // same key, such as MYSDK_VERSION, overrides them.
                if (metaData != null && metaData.containsKey(config.key())) {
                    // String.valueOf turns any meta-data type into text first; an integer 5000
                    // becomes "5000" and put() parses it back to the default's type.
                    put(editor, config, String.valueOf(metaData.get(config.key())));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails the meta-data loop is skipped, but the installation id
            // and SDK version are still committed below.
            logger.e("MySDK_Common", "Failed to read package info: " + e);
        }
        // commit writes synchronously, so Settings sees the new values as soon as it is
        // initialized on the next line.
        editor.commit();

        Settings.INSTANCE.initialize(prefs);
        return Settings.INSTANCE;
    }

    /**
     * Stores the meta-data text as the type of the setting's default.
     */
    private void put(SharedPreferences.Editor editor, Config config, String value) {
        Object def = config.defValue();
        // Text that does not parse, such as "3s" for SPLASH_DISPLAY_TIME_MS, throws
        // NumberFormatException out of create(); for Booleans anything but "true", in any case,
        // becomes false.
        if (def instanceof Long) {
            editor.putLong(config.key(), Long.parseLong(value));
        } else if (def instanceof Integer) {
            editor.putInt(config.key(), Integer.parseInt(value));
        } else if (def instanceof Boolean) {
            editor.putBoolean(config.key(), Boolean.parseBoolean(value));
        } else {
            // String defaults, and MAIN_ACTIVITY's null default, fall through to putString.
            editor.putString(config.key(), value);
        }
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> list = new ArrayList<>();
        list.add(LoggerInitializer.class);
        return list;
    }
}
