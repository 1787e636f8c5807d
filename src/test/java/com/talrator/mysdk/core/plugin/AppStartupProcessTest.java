package com.talrator.mysdk.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obvetia.highheelschina.mg.GamePlugin;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.MySDKInitializer;
import com.talrator.mysdk.core.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The crash report's own process starts nothing, nor does a provider without plugins; a main process whose
 * player already accepted the privacy policy starts every plugin at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartupProcessTest {

    @Test
    public void crashProcessStartsNothingAndAcceptedPolicyStartsAllAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GamePlugin.listInManifest(app);
        app.getSharedPreferences("mysdk_pp", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();

        ShadowApplication.setProcessName(app.getPackageName() + ":CrashProcess");
        Host.startProcess();
        assertTrue(AppStartup.INSTANCE.getInitialized().isEmpty());
        assertNull(Settings.INSTANCE.getPrefs());
        assertEquals(0, GamePlugin.created);

        // A main process whose InitProvider lists no plugins at all starts none.
        ShadowApplication.setProcessName(app.getPackageName());
        Bundle plugins = GamePlugin.initProvider(app).metaData;
        GamePlugin.initProvider(app).metaData = null;
        Host.startProcess();
        assertTrue(AppStartup.INSTANCE.getInitialized().isEmpty());

        // The main process of the same install (the crash process changed nothing), with two game plugins
        // that stand for each other: the one listed starts, its partner is left to it.
        GamePlugin.initProvider(app).metaData = plugins;
        plugins.putString(GamePlugin.Pack.class.getName(), AppStartup.PLUGIN_TYPE_MULTI);
        Host.startProcess();
        assertTrue(AppStartup.INSTANCE.getInitialized().contains(MySDKInitializer.class));
        assertEquals(1, GamePlugin.created);
        assertTrue(AppStartup.INSTANCE.getInitialized().contains(GamePlugin.Pack.class));
        assertFalse(AppStartup.INSTANCE.getInitialized().contains(GamePlugin.Partner.class));
    }
}
