package com.obvetia.highheelschina.mg;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.InitProvider;
import com.talrator.mysdk.core.plugin.AppStartup;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.plugin.MultiPluginInitializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A game's own start-up plugin (outside the SDK's core package); counts how often it is created. */
public class GamePlugin implements Initializer<Integer> {

    public static int created;

    /** Lists this plugin in InitProvider's meta-data, as a game's manifest would. */
    public static void listInManifest(Application app) {
        initProvider(app).metaData.putString(GamePlugin.class.getName(), AppStartup.PLUGIN_TYPE_INIT);
    }

    /** InitProvider as installed from the manifest. */
    public static ProviderInfo initProvider(Application app) {
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (ProviderInfo provider : installed.providers) {
            if (provider.name.equals(InitProvider.class.getName())) {
                return provider;
            }
        }
        throw new AssertionError("InitProvider not installed");
    }

    /** A game plugin (plugin.multi) that stands for its Partner, which stands for it in turn. */
    public static class Pack implements MultiPluginInitializer<Integer> {
        @NonNull
        @Override
        public Integer create(@NonNull Context context) {
            return 0;
        }

        @NonNull
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return new ArrayList<>();
        }

        @Override
        public List<String> getDependencyNames() {
            return Collections.singletonList(this instanceof Partner ? Pack.class.getName() : Partner.class.getName());
        }
    }

    public static class Partner extends Pack {
    }

    @NonNull
    @Override
    public Integer create(@NonNull Context context) {
        return ++created;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return new ArrayList<>();
    }
}
