package com.talrator.mysdk.core.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A plugin that AppStartup creates after the plugins it depends on.
 *
 * @param <T> what create() hands back
 */
public interface Initializer<T> {

    /**
     * Runs the plugin's start-up work with the application context.
     */
    @NonNull
    T create(@NonNull Context context);

    /**
     * Plugins whose create() must run before this one's.
     */
    @NonNull
    List<Class<? extends Initializer<?>>> dependencies();
}
