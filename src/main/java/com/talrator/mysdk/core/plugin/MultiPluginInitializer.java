package com.talrator.mysdk.core.plugin;

import java.util.List;

/**
 * A plugin that stands for several others: the classes it names are set up through it, so
 * AppStartup does not initialize them on their own.
 */
public interface MultiPluginInitializer<T> extends Initializer<T> {

    /**
     * Fully qualified class names of the plugins this one covers.
     */
    List<String> getDependencyNames();
}
