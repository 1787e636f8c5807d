/*
 * Runs MySplashActivity for a new player with WAKE_LOCK made ungranted and checks the steps in
 * order. The test server banner shows, the privacy dialog is accepted and its flag is stored in
 * the mysdk_pp preferences, and the permission is requested. Nothing more happens until the
 * permission answer arrives, however much time passes. After a refusal the session still
 * initializes. LoginActivity starts only once 3000 ms more have been advanced after that.
 */
package com.talrator.mysdk.core.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.settings.SessionInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * A new player on the test server: banner, privacy policy accepted and stored, a permission the
 * manifest asks for still missing is requested, and only after its answer (even a refusal) does the
 * splash go on to the session and, after its display time, to LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MySplashActivityTest {

    @Test
    public void newPlayerAcceptsPolicyAnswersPermissionAndReachesLogin() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        // Both the package info flag and the application's grant are cleared, so WAKE_LOCK looks
        // missing whichever one the splash consults.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // indexOf finds the manifest entry for WAKE_LOCK. If the manifest lacked it, the index
        // would be -1 and the array access would throw.
        installed.requestedPermissionsFlags[Arrays.asList(installed.requestedPermissions).indexOf(Manifest.permission.WAKE_LOCK)]
                &= ~PackageInfo.REQUESTED_PERMISSION_GRANTED;
        shadowOf(app).denyPermissions(Manifest.permission.WAKE_LOCK);

        MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.mysdk_tv_testserver).getVisibility());

        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) policy.findViewById(R.id.my_pp_dialog_agree_checkbox)).setChecked(true);
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(policy.isShowing());
        assertTrue(app.getSharedPreferences("mysdk_pp", Context.MODE_PRIVATE).getBoolean("privacy_policy_accepted", false));

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WAKE_LOCK}, request.requestedPermissions);
        // The permission request shows up as a started activity with the
        // ACTION_REQUEST_PERMISSIONS action. Taking it off the queue here means the later null
        // checks concern only the login screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // idleUntil with a condition that is never true simply idles for 1000 ms, and
        // advance(5000) goes past the display time. The UNINITIALIZED state and empty queue then
        // show the splash is waiting on the permission answer, not on time.
        Host.idleUntil(() -> false, 1000);
        Host.advance(5000);
        assertEquals(SessionInitManager.State.UNINITIALIZED, SessionInitManager.INSTANCE.getState());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // A refusal is passed on purpose: the splash goes on after any answer.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));
        // 2900 ms and then 100 ms bracket the display time: nothing has started at 2900, and
        // LoginActivity has started at 3000.
        Host.advance(2900);
        assertNull(shadowOf(app).peekNextStartedActivity());
        Host.advance(100);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
