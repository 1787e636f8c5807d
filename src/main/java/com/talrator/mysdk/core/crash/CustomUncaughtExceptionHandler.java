/*
 * Handles uncaught exceptions by starting CrashReportActivity in a new task. The intent carries
 * whether logs are shown and the exception message. When CrashManager has a report URL, it also
 * carries that URL and a JSON report built from stored settings, device build fields, the stack
 * trace and session info. The crash is then handed to the handler given to the Builder, and the
 * process ends. Instances are made only through Builder, whose default next handler does nothing.
 */
package com.talrator.mysdk.core.crash;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.settings.Settings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger logger = Logger.getLogger(CustomUncaughtExceptionHandler.class);

    public static class Builder {
        private final Application application;
        /**
         * This default lets build() work without passTo. Without passTo, no other handler sees the
         * crash before the process exits.
         */
        private Thread.UncaughtExceptionHandler passToHandler = new NoOpUncaughtExceptionHandler();

        public Builder(@NonNull Application application) {
            this.application = application;
        }

        public CustomUncaughtExceptionHandler build() {
            return new CustomUncaughtExceptionHandler(this);
        }

        /**
         * The given handler will be called after the Crash Report Activity is started.
         *
         * @param passToHandler Crash handler.
         */
        public Builder passTo(@NonNull Thread.UncaughtExceptionHandler passToHandler) {
            this.passToHandler = passToHandler;
            return this;
        }

        private static class NoOpUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
            @Override
            public void uncaughtException(Thread t, Throwable e) { /* No-op */}
        }
    }

    private final Application application;
    private final Thread.UncaughtExceptionHandler passToHandler;

    private CustomUncaughtExceptionHandler(@NonNull Builder builder) {
        this.application = builder.application;
        this.passToHandler = builder.passToHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Intent intent = new Intent(application, CrashReportActivity.class);
        // The activity is started from the Application context, which has no task of its own, so a
        // new task is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("showLogs", Settings.INSTANCE.getPrefs().getBoolean(Config.SHOW_LOGS.key(), (boolean) Config.SHOW_LOGS.defValue()));
        intent.putExtra("exceptionMessage", throwable.getMessage());
        // If buildJson throws, "crashReportUrl" has already been added, so the activity receives a
        // URL without a "crashReportJson" extra.
        if (getCrashReportUrl() != null) {
            try {
                intent.putExtra("crashReportUrl", getCrashReportUrl());
                intent.putExtra("crashReportJson", buildJson(throwable));
            } catch (JSONException e) {
                logger.e("MySDK_Common", "Failed to create crash report JSON: " + e.toString());
            }
        } else {
            logger.e("MySDK_Common", "Not sending crash report, url was not set");
        }

        // The activity is started before the crash is handed on. System.exit(1) below runs only if
        // the passed-on handler returns.
        application.startActivity(intent);

        passToHandler.uncaughtException(thread, throwable);

        // Terminate the crashed process
        System.exit(1);
    }

    private String getCrashReportUrl() {
        return CrashManager.INSTANCE.getCrashReportUrl();
    }

    /**
     * Reads app and channel values from the shared settings, falling back to each Config default,
     * and nests them with the device and user objects. For example, a stored version code of 42 is
     * written as the string "42", not as a number.
     */
    private String buildJson(Throwable throwable) throws JSONException {
        String appId = Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), "" + Config.APP_ID.defValue());
        String appVersionName = Settings.INSTANCE.getPrefs().getString(Config.GAME_VERSION_NAME.key(), "" + Config.GAME_VERSION_NAME.defValue());
        String appVersionCode = "" + Settings.INSTANCE.getPrefs().getInt(Config.GAME_VERSION_CODE.key(), (int) Config.GAME_VERSION_CODE.defValue());
        String channelId = Settings.INSTANCE.getPrefs().getString(Config.CHANNEL_ID.key(), "" + Config.CHANNEL_ID.defValue());
        String sdkVersion = Settings.INSTANCE.getPrefs().getString(Config.MYSDK_VERSION.key(), "" + Config.MYSDK_VERSION.defValue());
        JSONObject buildInfoJson = getBuildInfoJson();
        String stackTrace = stackTraceToString(throwable);
        String errorMessage = throwable.getMessage();
        JSONObject userInfo = getUserJson();


        // Logs are not included in the report. putOpt leaves out null values, so "error_message"
        // is absent when the throwable has no message.
        return new JSONObject()
                .put("app", new JSONObject()
                        .put("name", appId)
                        .put("version_name", appVersionName)
                        .put("version_code", appVersionCode))
                .put("channel_id", channelId)
                .put("mysdk_version", sdkVersion)
                .putOpt("device", buildInfoJson)
                .put("stack_trace", stackTrace)
                .putOpt("error_message", errorMessage)
                .putOpt("user", userInfo)
                .toString();
    }

    /**
     * printStackTrace includes the chain of causes. The PrintWriter wraps a StringWriter, so the
     * whole trace ends up in memory as one string.
     */
    private String stackTraceToString(Throwable throwable) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);

        return result.toString();
    }

    private JSONObject getBuildInfoJson() throws JSONException {
         return new JSONObject()
                .put("BOARD", Build.BOARD)
                .put("BRAND", Build.BRAND)
                .put("DEVICE", Build.DEVICE)
                .put("DISPLAY", Build.DISPLAY)
                .put("HARDWARE", Build.HARDWARE)
                .put("ID", Build.ID)
                .put("MANUFACTURER", Build.MANUFACTURER)
                .put("MODEL", Build.MODEL)
                .put("PRODUCT", Build.PRODUCT);
    }

    /**
     * The session id is read from SessionInitManager at crash time. If it is null, put drops the
     * "session_id" key from the object.
     */
    private JSONObject getUserJson() throws JSONException {
         return new JSONObject()
                .put("installation_long", Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(),
                        "" + Config.INSTALLATION_ID.defValue()))
                .put("session_id", SessionInitManager.INSTANCE.getSessionId());
    }
}
