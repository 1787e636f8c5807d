/*
 * An Initializer whose create sets up the ForegroundActivityExecutor singleton with the
 * Application and returns that singleton; dependencies returns an empty list.
 */
package com.talrator.mysdk.core.app;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts tracking the foreground activity for {@link ForegroundActivityExecutor}.
 */
public class ForegroundActivityHolderInitializer implements Initializer<ForegroundActivityExecutor> {

    @NonNull
    @Override
    public ForegroundActivityExecutor create(@NonNull Context context) {
        // The cast throws ClassCastException if the application context is not an Application.
        ForegroundActivityExecutor.INSTANCE.init((Application) context.getApplicationContext());
        return ForegroundActivityExecutor.INSTANCE;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return new ArrayList<>();
    }
}
