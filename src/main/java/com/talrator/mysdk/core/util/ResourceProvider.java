package com.talrator.mysdk.core.util;

import android.content.Context;

/**
 * Gives code without a Context of its own access to the application's resources.
 */
public enum ResourceProvider {
    INSTANCE;

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public Context getContext() {
        return context;
    }
}
