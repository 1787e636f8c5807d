/*
 * Start-up plugin that gives ResourceProvider the context so its string lookups work.
 */
package com.talrator.mysdk.core.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

public class ResourceProviderInitializer implements Initializer<ResourceProvider> {
    @NonNull
    @Override
    public ResourceProvider create(@NonNull Context context) {
        ResourceProvider.INSTANCE.init(context);
        return ResourceProvider.INSTANCE;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // It needs no other plugin, since ResourceProvider only stores the application context.
        return new ArrayList<>();
    }
}
