/*
 * Runs the startup sequence on a splash screen: privacy policy consent, runtime permission
 * requests, an update check, a wait for session initialization, and a minimum display time, after
 * which it opens LoginActivity and finishes the task's activities. Control passes through
 * callbacks. Accepting the policy calls doPermissionRequest, which either requests permissions and
 * continues in onRequestPermissionsResult, or goes straight to onPermissionsRequestDone. A failed
 * update check then calls startWaitForInitComplete, which calls doPostInit once the session is
 * ready, and doPostInit schedules the jump. Boolean fields record which steps are done, three of
 * them saved across recreation, and analytics events mark each stage.
 */
package com.talrator.mysdk.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.app.Permissions;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicy;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.features.update.UpdateData;
import com.talrator.mysdk.core.features.update.UpdateDialog;
import com.talrator.mysdk.core.features.update.UpdateManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.CancelableRunnable;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This activity shows a splash screen when app starts. It shows until
 * -privacy policy is accepted (or no need to show privacy policy), and
 * -splash display time has passed while waiting for SDK initialization to be complete
 *
 * When these conditions are met, LoginActivity is started
 *
 * @hide
 */
public class MySplashActivity extends Activity {

    private static final Logger log = Logger.getLogger(MySplashActivity.class);
    /**
     * Checked in onRequestPermissionsResult, so results for other request codes do not advance the
     * flow.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 100;

    /**
     * Measured with elapsedRealtime, so wall clock changes do not affect the display time. It is
     * reset when the update check fails.
     */
    private long displayStartTimestamp;
    /**
     * Guards moveToNextActivity so LoginActivity is started at most once per instance. It is saved
     * across recreation.
     */
    private boolean nextActivityStarted = false;
    /**
     * True while the privacy dialog is pending. While it is set, moveToNextActivity does nothing.
     * It is saved under the key "canceled".
     */
    private boolean waitingForPrivacyPolicy = false;
    private boolean permissionsRequestDone = false;
    /**
     * Set by onPrivacyPolicyClicked and cleared only in the dialog's accept and refuse callbacks.
     */
    private boolean openingPrivacyPolicyDialog = false;
    /**
     * Cleared when the dialog is opened from onPrivacyPolicyClicked, so an acceptance on that path
     * skips PrivacyPolicyManager.triggerPPAccepted.
     */
    private boolean shouldNotifyPPEvent = true;

    /**
     * The wrapper lets onDestroy cancel a jump that is still pending in the Handler.
     */
    private CancelableRunnable activityJumpRunnable = new CancelableRunnable(new Runnable() {
        @Override
        public void run() {
            moveToNextActivity();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            nextActivityStarted = savedInstanceState.getBoolean("nextActivityStarted");
            waitingForPrivacyPolicy = savedInstanceState.getBoolean("canceled");
            permissionsRequestDone = savedInstanceState.getBoolean("permissionsRequestDone");
        }

        // On API 21 and up, a splash launched into a task that already has a root finishes at once
        // and does not run the sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If we are not the main task, finish immediately.
            if (!isTaskRoot()) {
                log.d("MySDK_Common", "MySplashActivity started as a non task root. Going to finish this activity.");
                finish();
                return;
            }
        }

        setContentView(R.layout.my_activity_splashscreen);

        TextView testServer = findViewById(R.id.mysdk_tv_testserver);
        // The display time is counted from here, after the layout is set.
        displayStartTimestamp = SystemClock.elapsedRealtime();
        // Only the value "test" makes the label visible. Any other value leaves the label as the
        // layout defines it.
        if (Settings.INSTANCE.getPrefs().getString(Config.TARGET_LOCATION.key(),
                Config.TARGET_LOCATION.defValue()+"").equals("test")) {
            testServer.setVisibility(View.VISIBLE);
        }

        SharedPreferences privacyPolicyPrefs = getSharedPreferences(PrivacyPolicy.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, so an install with no stored acceptance shows the dialog.
        boolean privacyPolicyAccepted = privacyPolicyPrefs.getBoolean(PrivacyPolicy.PREFS_KEY_PRIVACY_POLICY_ACCEPTED, false);
        if (!privacyPolicyAccepted) {
            log.i("MySDK_Common", "Privacy Policy not accepted, going to show dialog");
            shouldNotifyPPEvent = true;

            showPrivacyPolicyDialog(this);
        } else {
            log.i("MySDK_Common", "Privacy Policy accepted, not going to show dialog");
            // No dialog is open now, even if one was open when the previous instance saved its state.
            waitingForPrivacyPolicy = false;
            notifyPPAcceptedIfShould();
            // The policy was already accepted, so the flow starts at permissions, or skips them if
            // this instance was recreated after they were handled.
            if (!permissionsRequestDone) {
                doPermissionRequest();
            } else {
                // Permissions were already handled before recreation. The update check and the
                // session wait run again for this instance, then the display time.
                onPermissionsRequestDone();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("nextActivityStarted", nextActivityStarted);
        savedInstanceState.putBoolean("canceled", waitingForPrivacyPolicy);
        savedInstanceState.putBoolean("permissionsRequestDone", permissionsRequestDone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending jump from running after this instance is gone. A recreated
        // instance schedules its own jump.
        activityJumpRunnable.cancel();
    }

    private void doPermissionRequest() {

        // Becomes true when there is nothing to request, or below API 23 where permissions are
        // granted at install. In that case the flow continues synchronously.
        boolean permissionCheckDone = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> needToRequest = getUngrantedPermissions();
                if (!needToRequest.isEmpty()) {
                    // When permissions are requested, the flow resumes in
                    // onRequestPermissionsResult instead of continuing here.
                    requestPermissions(needToRequest);
                } else {
                    permissionCheckDone = true;
                }
            } else {
                permissionCheckDone = true;
            }

            if (permissionCheckDone) {
                permissionsRequestDone = true;
                Permissions.INSTANCE.notifyPermissionsRequested();
                onPermissionsRequestDone();
            }

        } catch (Exception ex) {
            // After an exception, only this log runs and the later steps of the flow are not
            // reached from here.
            log.e("MySDK_Common", "Mysterious Exception when loading next Activity. " + ex.getLocalizedMessage());
        }
    }

    private long getDisplayTimeMs() {
        // The cast throws ClassCastException if the default value is not a Long.
        SharedPreferences prefs = getSharedPreferences("mysdk_prefs", Context.MODE_PRIVATE);
        // Returns the stored splash time in milliseconds from the "mysdk_prefs" file, or the
        // Config default when the key is absent.
        return prefs.getLong(Config.SPLASH_DISPLAY_TIME_MS.key(),
                (Long) Config.SPLASH_DISPLAY_TIME_MS.defValue());
    }

    private long getTimeDisplayed() {
        // Milliseconds since displayStartTimestamp, on the same monotonic clock.
        return SystemClock.elapsedRealtime() - displayStartTimestamp;
    }

    /**
     * Check for permissions, which are requested in androidManifest, but not granted.
     *
     * @return List of permissions requested from manifest but not granted yet.
     */
    private List<String> getUngrantedPermissions()
    {
        List<String> permissionsToGrant = new ArrayList<>();
        try
        {
            PackageManager packageManager = getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            // Any exception in this block is logged and the permissions collected so far are
            // returned. The caller then treats an empty list as nothing to request.
            int n = info.requestedPermissions.length;
            for (int i = 0; i < n; i++)
            {
                int permissionFlags = info.requestedPermissionsFlags[i];
                // requestedPermissionsFlags lines up index by index with requestedPermissions. A
                // permission whose flags lack the GRANTED bit, such as a flags value of 0, is
                // added to the list.
                if ((permissionFlags & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0)
                {
                    permissionsToGrant.add(info.requestedPermissions[i]);
                }
            }
        }
        catch (Exception ex)
        {
            log.e("MySDK_Common", "Failed to get permissions info! Unable to request missing permissions.");
        }
        return permissionsToGrant;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermissions(List<String> permissions)
    {
        // The platform call takes a String array, so the list is copied into one of the same size.
        String[] needToRequest = permissions.toArray(new String[permissions.size()]);

        // One permissions-enter event is sent, followed by one view event for each permission
        // about to be requested.
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
            {

                put("state", "permissions-enter");
            }
        }));

        for(String permission: permissions) {
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.PERMISSION, new HashMap<String, Object>() {
                {
                    put("name", permission);
                    put("state", "view");
                }
            }));
        }

        // This resolves to the Activity overload taking a String array and an int, not to this
        // List method, because the parameter types differ.
        requestPermissions(needToRequest, REQUEST_PERMISSIONS_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Results with any other request code are ignored and do not move the flow forward.
        if(requestCode == REQUEST_PERMISSIONS_CODE)
        {
            int length = permissions.length;
            // permissions and grantResults are parallel arrays. If they arrive empty, the loop is
            // skipped and the flow still continues below.
            for(int i = 0; i < length; i++)
            {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];
                if(grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    log.w("MySDK_Common", "User didn't grant permission to " + permission);
                } else {
                    log.i("MySDK_Common", "User granted permission to " + permission);
                }

                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.PERMISSION, new HashMap<String, Object>() {
                    {
                        put("name", permission);
                        put("state", grantResult == PackageManager.PERMISSION_GRANTED ? "accept" :"decline");
                    }
                }));
            }

            // A declined permission is only logged and reported. Any result counts as done, and
            // the startup continues either way.
            permissionsRequestDone = true;
            Permissions.INSTANCE.notifyPermissionsRequested();
            onPermissionsRequestDone();
        }
    }

    private void onPermissionsRequestDone() {
        // permissions-exit is sent even when no permissions needed requesting.
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
            {

                put("state", "permissions-exit");
            }
        }));

        // Only the failure callback continues to the session wait here. The success callback
        // reports update-dialog and shows UpdateDialog.
        UpdateManager.INSTANCE.checkForUpdate(new UpdateManager.UpdateCheckCallback() {
            @Override
            public void onSuccess(@NonNull UpdateData updateData) {


                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
                    {

                        put("state", "update-dialog");
                    }
                }));
                new UpdateDialog(MySplashActivity.this, updateData).show();
            }

            @Override
            public void onFailure(int errorCode, @NonNull String message) {
                log.e("MySDK_Common", "Update check failed: " + errorCode + " " + message);
                // Resetting the start means the full display time counts from the end of the
                // update check. Example: with 3000 ms configured and a 1000 ms check, the later
                // delay starts again from 3000 ms, not 2000 ms.
                displayStartTimestamp = SystemClock.elapsedRealtime();
                startWaitForInitComplete();
            }
        });
    }

    /**
     * The double-tap guard stays set until the dialog's accept or refuse callback clears it.
     */
    public void onPrivacyPolicyClicked(View view) {

        // Prevent multiple dialogs on free double-taps
        if (!openingPrivacyPolicyDialog) {
            openingPrivacyPolicyDialog = true;
            shouldNotifyPPEvent = false;
            showPrivacyPolicyDialog(this);
        }
    }

    private void showPrivacyPolicyDialog(Activity activity) {

        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
            {

                put("state", "ppdialog-enter");
            }
        }));

        // Set before the dialog is shown, so a jump that is already scheduled finds this true and
        // does nothing. Accepting then runs the chain again from doPermissionRequest.
        waitingForPrivacyPolicy = true;
        final PrivacyPolicy pp = new PrivacyPolicy(new InternalPostPrivacyPolicyProcessListener() {
            @Override
            public void onPPAccepted() {

                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
                    {

                        put("state", "ppdialog-exit");
                        put("result", "accept");
                    }
                }));

                // The order is: notify, clear the waiting flag, then continue, so the rerun chain
                // can reach moveToNextActivity.
                notifyPPAcceptedIfShould();
                waitingForPrivacyPolicy = false;
                doPermissionRequest();
                openingPrivacyPolicyDialog = false;
            }

            @Override
            public void onPPRefused() {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
                    {

                        put("state", "ppdialog-exit");
                        put("result", "decline");
                    }
                }));

                openingPrivacyPolicyDialog = false;
                finish();
                // After finish, System.exit(0) ends the whole process when the policy is refused.
                System.exit(0);
            }
        });
        pp.showPrivacyPolicyDialog(activity);
    }

    private void notifyPPAcceptedIfShould() {
        // True on the onCreate paths. It stays false once the dialog has been opened from
        // onPrivacyPolicyClicked.
        if (shouldNotifyPPEvent) {
            PrivacyPolicyManager.INSTANCE.triggerPPAccepted();
        }
    }

    private void startWaitForInitComplete() {
        // If the session is already initialized, the jump is scheduled immediately. Otherwise a
        // listener is registered first and initialization starts afterwards.
        if (SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED) {
            doPostInit();
        } else {
            SessionInitManager.INSTANCE.registerSessionInitListener(new SessionInitManager.SessionInitListener() {
                @Override
                public void onSessionInit() {
                    doPostInit();
                }

                @Override
                public void onFailure() {
                    // The dialog must be built on the UI thread, so the failure handling is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
                                {

                                    put("state", "network-error");
                                }
                            }));

                            // Not cancelable, so the only way out of this dialog is Retry, which
                            // calls initializeSession again.
                            new AlertDialog.Builder(MySplashActivity.this)
                                    .setCancelable(false)
                                    .setTitle(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_init_network_error_title))
                                    .setMessage(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_init_network_error_text))
                                    .setPositiveButton(ResourceProvider.INSTANCE.getString(R.string.my_common_btn_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SessionInitManager.INSTANCE.initializeSession(MySplashActivity.this.getApplicationContext());
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            });
            SessionInitManager.INSTANCE.initializeSession(getApplicationContext());
        }
    }

    private void doPostInit() {
        try {
            // The Handler is bound to the main looper, so the jump runs on the UI thread even when
            // doPostInit is called from the session listener.
            Handler handler = new Handler(getMainLooper());
            // Example: with 2500 ms configured and 4000 ms already shown, the delay is -1500 ms,
            // so Math.max posts it with 0 delay.
            long delay = getDisplayTimeMs() - getTimeDisplayed();
            handler.postDelayed(activityJumpRunnable, Math.max(0, delay));
        } catch (Exception ex) {

            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.SPLASH, new HashMap<String, Object>() {
                {

                    put("state", "next-activity-exception");
                }
            }));

            log.e("MySDK_Common", "Mysterious Exception when loading next Activity. " + ex.getLocalizedMessage());
        }
    }

    private void moveToNextActivity() {
        // Both guards must pass: no privacy dialog pending and no earlier start by this instance.
        if (!waitingForPrivacyPolicy && !nextActivityStarted) {
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            nextActivityStarted = true;
            startActivity(loginIntent);

            // finishAffinity closes this activity and the activities below it in the task, so back
            // from LoginActivity does not return to the splash.
            finishAffinity();
        }
    }
}
