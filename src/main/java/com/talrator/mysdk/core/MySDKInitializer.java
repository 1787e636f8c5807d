/*
 * Startup initializer that casts the given context to Application and registers a lifecycle
 * listener. It then starts AnalyticsManager and hands the configured main activity class name to
 * MainActivityExecutor, returning an empty token. The listener compares the class name of each
 * created activity with the same stored setting. On the first match it unregisters itself and
 * posts a sticky MainActivityEnteredEvent, so subscribers that register later still receive it.
 */
package com.talrator.mysdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionInitializer;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.events.MainActivityEnteredEvent;
import com.talrator.mysdk.core.log.LoggerInitializer;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.settings.SettingsInitializer;
import com.talrator.mysdk.core.util.AppCloseInitializer;
import com.talrator.mysdk.core.util.ResourceProviderInitializer;
import com.talrator.mysdk.core.util.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MySDKInitializer implements Initializer<MySDKInitializer.MySDKInitializedToken> {
    @Override
    public @NonNull MySDKInitializedToken create(@NonNull Context context) {
        // The cast requires the application context. Any other Context subclass throws
        // ClassCastException here.
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new MainActivityOnCreateListener());
        AnalyticsManager.INSTANCE.init(application);

        // Reads from the prefs owned by Settings, and SettingsInitializer is one of the
        // dependencies listed below. Appending "" turns the default value into a String, so a null
        // default becomes the text "null".
        SharedPreferences prefs = Settings.INSTANCE.getPrefs();
        String mainActivityName = prefs.getString(Config.MAIN_ACTIVITY.key(), Config.MAIN_ACTIVITY.defValue()+"");
        MainActivityExecutor.INSTANCE.init(application, mainActivityName);
        return new MySDKInitializedToken();
    }

    @Override
    public @NonNull List<Class<? extends Initializer<?>>> dependencies() {
        // A new list is built on each call, in the order Logger, Settings, AppClose,
        // AntiAddiction, ResourceProvider.
        List<Class<? extends Initializer<?>>> list = new ArrayList<>();
        list.add(LoggerInitializer.class);
        list.add(SettingsInitializer.class);
        list.add(AppCloseInitializer.class);
        list.add(AntiAddictionInitializer.class);
        list.add(ResourceProviderInitializer.class);
        return list;
    }

    /**
     * Marker type with no state. It is only the return value of create.
     */
    public static class MySDKInitializedToken {
    }

    private static class MainActivityOnCreateListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedBundle) {
            String className = activity.getClass().getName();
            SharedPreferences prefs = Settings.INSTANCE.getPrefs();
            String mainActivityName = prefs.getString(Config.MAIN_ACTIVITY.key(), Config.MAIN_ACTIVITY.defValue()+"");
            // getName() gives the fully qualified class name, so the stored setting must hold the
            // fully qualified name to match, for example a.b.MainActivity rather than
            // MainActivity.
            if (className.equals(mainActivityName)) {
                // Unregistering on the first match means this registration posts the event at most
                // once.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                // Posting sticky keeps the event in the bus, so a subscriber that registers after
                // the main activity was created still gets it.
                EventBus.getDefault().postSticky(new MainActivityEnteredEvent());
            }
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

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
