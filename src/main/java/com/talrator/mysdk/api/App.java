/*
 * Static entry points for leaving the app. Exit handling and the default exit dialog both run on
 * the UI thread of an Activity that MainActivityExecutor supplies. exitApp ends the process
 * directly. applicationOnCreate starts the app-type plugin setup.
 */
package com.talrator.mysdk.api;

import android.app.Activity;
import android.app.Application;

import com.talrator.mysdk.api.app.ExitCallback;
import com.talrator.mysdk.core.app.DefaultExitDialog;
import com.talrator.mysdk.core.app.ExitManager;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.plugin.AppStartup;

public class App {
    private App() {
    }

    /**
     * This makes two hops. The executor hands over an Activity, then runOnUiThread runs
     * ExitManager.exit with the caller's callback on that Activity's UI thread.
     */
    public static void exit(final ExitCallback callback) {
        MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
            public void execute(final Activity activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ExitManager.INSTANCE.exit(callback);
                    }
                });
            }
        });
    }

    /**
     * The dialog is built with the executor's Activity and shown on its UI thread.
     */
    public static void showDefaultExitDialog(final ExitCallback callback) {
        MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
            public void execute(final Activity activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        (new DefaultExitDialog(activity, callback)).show();
                    }
                });
            }
        });
    }

    /**
     * Status 0 ends the process at once, with no callback involved. Refusing the privacy policy in
     * Features goes through here.
     */
    public static void exitApp() {
        System.exit(0);
    }

    /**
     * The application context is passed in, not the Application object, tagged with the app plugin
     * type.
     */
    public static void applicationOnCreate(Application application) {
        AppStartup.INSTANCE.init(application.getApplicationContext(), AppStartup.PLUGIN_TYPE_APP);
    }
}
