/*
 * Runs a fresh-install start under Robolectric and follows it past the privacy-policy dialog. It
 * first checks that AppStartup ran exactly the seven core initializers, each one once and each
 * after the dependencies it declares. It then checks that the game's plugin is created only when
 * the policy is accepted, and not again when permissions are reported as requested. Last, it
 * checks that ForegroundActivityExecutor hands work to the screen that resumed most recently, even
 * while an older screen of the same class is still stopping.
 */
package com.talrator.mysdk.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.obvetia.highheelschina.mg.GamePlugin;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.MySDKInitializer;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.activity.MySplashActivity;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionInitializer;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.app.ForegroundActivityHolderInitializer;
import com.talrator.mysdk.core.app.Permissions;
import com.talrator.mysdk.core.log.LoggerInitializer;
import com.talrator.mysdk.core.settings.SettingsInitializer;
import com.talrator.mysdk.core.util.AppCloseInitializer;
import com.talrator.mysdk.core.util.ResourceProviderInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Process start on a fresh install: the privacy policy is not accepted yet. The SDK's foreground activity
 * follows the activities' lifecycle from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void startRunsCorePluginsInDependencyOrderAndGamePluginsOncePermissionsAreRequested() throws Exception {
        // The plugin is listed before Host.startProcess, so it is already in the manifest when
        // startup begins.
        GamePlugin.listInManifest(RuntimeEnvironment.getApplication());
        Host.startProcess();

        List<Class<? extends Initializer<?>>> initialized = AppStartup.INSTANCE.getInitialized();
        // Comparing as sets ignores the run order, which the loop below checks separately.
        assertEquals(new HashSet<>(Arrays.asList(LoggerInitializer.class, SettingsInitializer.class,
                ForegroundActivityHolderInitializer.class, AppCloseInitializer.class, AntiAddictionInitializer.class,
                ResourceProviderInitializer.class, MySDKInitializer.class)), new HashSet<>(initialized));
        // A set would hide a duplicate, so the list size must also equal the number of distinct
        // initializers.
        assertEquals("each plugin once", 7, initialized.size());
        for (Class<? extends Initializer<?>> plugin : initialized) {
            // Each initializer is built with its no-argument constructor, and every dependency it
            // reports must sit at a lower index in the run order.
            for (Class<?> dependency : plugin.getDeclaredConstructor().newInstance().dependencies()) {
                assertTrue(dependency.getSimpleName() + " before " + plugin.getSimpleName(),
                        initialized.indexOf(dependency) < initialized.indexOf(plugin));
            }
        }
        // The process has started, but the plugin must not be created until the permission step.
        assertEquals("the game's plugin waits for the permission step", 0, GamePlugin.created);

        // An activity that finishes itself while it is created, before any activity has resumed.
        Robolectric.buildActivity(Activity.class).create().destroy();

        // The player accepts the privacy policy; the splash then requests permissions.
        Robolectric.buildActivity(MySplashActivity.class).setup();
        // The splash shows the privacy-policy dialog; its agree checkbox has to be ticked before
        // the positive button is clicked.
        AlertDialog privacyPolicy = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) privacyPolicy.findViewById(R.id.my_pp_dialog_agree_checkbox)).setChecked(true);
        privacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, GamePlugin.created);

        // A later report that permissions were requested must not create a second plugin, so the
        // count stays at 1.
        Permissions.INSTANCE.notifyPermissionsRequested();
        assertEquals(1, GamePlugin.created);

        // A second screen of one class resumes before the first one stops: SDK tasks still run in the foreground.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // The order mirrors a screen change: the second screen is created and started, the first
        // pauses, the second resumes, and only then does the first stop.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.pause();
        second.resume();
        first.stop();
        List<Activity> ranIn = new ArrayList<>();
        // ranIn is read right after this call, so the test expects the task to run before
        // executeInActivity returns, in the second activity only.
        ForegroundActivityExecutor.INSTANCE.executeInActivity(ranIn::add);
        assertEquals(List.of(second.get()), ranIn);
    }
}
