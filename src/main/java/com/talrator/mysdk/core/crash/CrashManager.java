package com.talrator.mysdk.core.crash;

import android.app.Application;

/**
 * Installs the SDK's crash handler, which hands on to the handler that was there before, and keeps
 * the address crash reports are sent to.
 */
public enum CrashManager {
    INSTANCE;

    private boolean initialized = false;
    private String crashReportUrl = null;

    public boolean isInitialized() {
        return initialized;
    }

    public void init(Application application) {
        CustomUncaughtExceptionHandler.Builder builder = new CustomUncaughtExceptionHandler.Builder(application);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != null) {
            builder.passTo(previous);
        }
        Thread.setDefaultUncaughtExceptionHandler(builder.build());
        initialized = true;
    }

    public String getCrashReportUrl() {
        return crashReportUrl;
    }

    public void setCrashReportUrl(String crashReportUrl) {
        this.crashReportUrl = crashReportUrl;
    }
}
