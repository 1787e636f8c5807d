/*
 * Registers an activity lifecycle listener on the application that shuts the SDK session down when
 * the game's main activity is destroyed. The activity is matched by class name against the
 * MAIN_ACTIVITY setting, which is why SettingsInitializer is a dependency. Every other lifecycle
 * event is ignored.
 */
package com.talrator.mysdk.core.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.settings.SettingsInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shuts the session's services down when the game's main activity is destroyed.
 */
public class AppCloseInitializer implements Initializer<Application.ActivityLifecycleCallbacks> {

    @NonNull
    @Override
    public Application.ActivityLifecycleCallbacks create(@NonNull Context context) {
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // With no MAIN_ACTIVITY stored, the null default concatenated with "" becomes the
                // text "null", which no class name equals, so no shutdown happens.
                String mainActivityName = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), Config.MAIN_ACTIVITY.defValue() + "");
                // The services exist only once a session was initialized.
                if (activity.getClass().getName().equals(mainActivityName)
                        && SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED) {
                    // Lifecycle callbacks run on the main thread, so the shutdown happens there as
                    // part of the activity's destruction.
                    SessionInitManager.INSTANCE.shutdownSession();
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }
        };
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(callbacks);
        // Returned as the plugin's result; nothing here unregisters it, so it stays registered for
        // the application's life.
        return callbacks;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> list = new ArrayList<>();
        // Settings must already hold its preferences when an activity is destroyed, since
        // onActivityDestroyed reads MAIN_ACTIVITY from them.
        list.add(SettingsInitializer.class);
        return list;
    }
}
