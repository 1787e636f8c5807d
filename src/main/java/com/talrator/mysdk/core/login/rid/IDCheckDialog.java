/*
 * Shows a non-cancellable dialog that collects a name and an identity number, checks the number
 * locally with IdentityCardNumber, then passes both to AntiAddictionManager's doRidCheck along
 * with the stored SessionExpiredEvent. A result from that check dismisses the dialog, while an
 * error, empty input or a failed local check shows a failure alert and re-enables the inputs.
 * Every stage (start, field blur, click, each failure, failure view) sends an RID analytics event.
 * UI updates are posted to whichever activity ForegroundActivityExecutor reports at call time.
 */
package com.talrator.mysdk.core.login.rid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.antiaddiction.DialogData;
import com.talrator.mysdk.core.antiaddiction.DialogDataId;
import com.talrator.mysdk.core.antiaddiction.events.SessionExpiredEvent;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;

import java.util.HashMap;

/**
 * The Dialog where the user has to fill in her/his real name and the identity card number.
 * If the checking is successful the dialog is dismissed, otherwise a message is shown.
 */
public class IDCheckDialog extends Dialog implements android.view.View.OnClickListener {
    private EditText txtID;
    private EditText txtName;
    private Button btnValidate;
    private ProgressBar progressBar;
    /**
     * Not read here; it is passed unchanged to doRidCheck on each validate attempt.
     */
    private final SessionExpiredEvent sessionExpiredEvent;
    /**
     * Used only when prefilledRid is non-empty, in which case it is copied into the name field
     * when the dialog is shown.
     */
    private final String prefilledName;
    private final String prefilledRid;
    private static final Logger logger = Logger.getLogger(IDCheckDialog.class);

    /**
     * The "start" analytics event fires here, at construction, so a dialog that is built but never
     * shown still counts as started.
     */
    public IDCheckDialog(final Activity activity, SessionExpiredEvent sessionExpiredEvent, String name, String rid) {
        super(activity);
        this.sessionExpiredEvent = sessionExpiredEvent;
        this.prefilledName = name;
        this.prefilledRid = rid;
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
            put("state", "start");
        }}));
    }

    /**
     * UI work is posted through the activity ForegroundActivityExecutor reports at call time, which
     * need not be the activity passed to the constructor.
     */
    private Activity getActivity() {
        return ForegroundActivityExecutor.INSTANCE.getActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView; in the other order the call
        // throws instead of removing the title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_id_check_dialog);

        // Back and outside taps cannot close the dialog, and within this class dismiss is only
        // called from the onResult callback.
        setCancelable(false);

        // These lookups only work after setContentView has inflated the layout.
        txtID = findViewById(R.id.editTextID);
        txtName = findViewById(R.id.editTextName);
        btnValidate = findViewById(R.id.btn_validate);
        progressBar = findViewById(R.id.progressBar);
        btnValidate.setOnClickListener(this);

        txtID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires on every blur, so moving in and out of a field several times sends several
                // "fill" events.
                if (!hasFocus) {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
                        put("fill", "rid");
                    }}));
                }
            }
        });

        txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
                        put("fill", "name");
                    }}));
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A non-empty prefilled number puts both prefilled values back into the fields and
                // immediately shows the failure alert alongside them.
                if (prefilledRid != null && !prefilledRid.isEmpty()) {
                    txtID.setText(prefilledRid);
                    txtName.setText(prefilledName);
                    validationFailure();
                }
            }
        });

        // Runs once at creation and only reveals the no-internet notice; validation is still
        // allowed without a connection.
        checkInternetConnection();
    }

    private void checkInternetConnection() {
        // Roaming counts as no connection here, because hasInternetConnection returns false for
        // it.
        if (!hasInternetConnection(getContext())) {
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
                put("state", "failure");
                put("reason", "No Internet connection or roaming");
            }}));
            logger.i("MySDK_Login", "ID Check: No Internet connection.");
            findViewById(R.id.txt_no_internet).setVisibility(View.VISIBLE);
        } else {
            logger.i("MySDK_Login", "ID Check: YES Internet connection.");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the validate button registers this listener, but the id check keeps other views
        // from triggering validation.
        if (v.getId() == R.id.btn_validate) {
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
                put("state", "validate-clicked");
                // Only the input lengths are reported, not the entered values.
                put("name-length", txtName.length());
                put("rid-length", txtID.length());
            }}));

            logger.i("MySDK_Login", "Validate button clicked");

            logger.i("MySDK_Login", "Going to validate");
            // Inputs are locked before any check, so every failure branch below must reach
            // validationFailure, which unlocks them.
            showLoadingView(true);
            // A whitespace-only value is not empty and passes this test.
            if (txtID.getText().toString().isEmpty() || txtName.getText().toString().isEmpty()) {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
                    put("state", "failure");
                    put("reason", "Name or id is empty");
                }}));
                validationFailure();
            } else {
                try {
                    // Uppercasing means a trailing lowercase x is sent on to the remote check as
                    // X.
                    String rid = txtID.getText().toString().toUpperCase();
                    // The returned object is discarded; the call is made for the
                    // IllegalArgumentException it throws on a wrong length, a non-digit format or
                    // a checksum mismatch.
                    IdentityCardNumber.fromId(rid);

                    String name = txtName.getText().toString();
                    // The remote check reports back through this callback: onResult closes the
                    // dialog and onError keeps it open with the failure alert.
                    AntiAddictionManager.INSTANCE.get().doRidCheck(rid, name,
                            new AntiAddictionManager.AntiAddictionManagerInstance.RidCheckDialogCallback() {
                                @Override
                                public void onResult() {
                                    dismiss();
                                }

                                @Override
                                public void onError(String json, String reason) {
                                    validationFailure();
                                }
                            }, sessionExpiredEvent);
                } catch (IllegalArgumentException e) {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
                        put("state", "failure");
                        put("reason", "RID did not pass local check");
                    }}));
                    validationFailure();
                }
            }
        }
    }

    /**
     * @param loading should the progress be visible or not
     */
    private void showLoadingView(final boolean loading) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    progressBar.setVisibility(View.VISIBLE);
                    btnValidate.setEnabled(false);
                    txtName.setEnabled(false);
                    txtID.setEnabled(false);
                } else {
                    progressBar.setVisibility(View.GONE);
                    btnValidate.setEnabled(true);
                    txtName.setEnabled(true);
                    txtID.setEnabled(true);
                }

            }
        });
    }

    /**
     * Posts two separate runnables, the alert first and then the unlock from
     * showLoadingView(false), so the inputs become editable again after the alert appears.
     */
    private void validationFailure() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.RID, new HashMap<String, Object>() {{
                    put("state", "validation-failure-view");
                }}));
                // The alert is built on the foreground activity rather than on this dialog's
                // context.
                AlertDialog.Builder builder = new AlertDialog.Builder(ForegroundActivityExecutor.INSTANCE.getActivity());

                builder.setMessage("实名认证失败. 请您确认您输入的信息是否正确. " +
                        "请确认您连到网络")
                        .setTitle("实名认证失败")
                        .setCancelable(false)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    // An AlertDialog button closes its alert by default, so the ID
                                    // dialog stays open, re-enabled, for another attempt.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The user confirmed that the id was invalid. So, ask for it again...
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        showLoadingView(false);
    }

    /**
     * Returns true only when an active network exists, is connected and is not roaming; a null
     * network info or any exception leads to false.
     */
    private boolean hasInternetConnection(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.isRoaming()) {
                    logger.i("MySDK_Common", "Roaming detected.");
                    return false;
                }

                return info.isConnected();
            }

            logger.i("MySDK_Common", "Network is not available.");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Notify the player that the time is over and show a message.
     * When the player presses the button the program is closed.
     *
     * @param act The current activity
     */
    private void showTimeOverDialog(final Activity act) {

        DialogData dialogData = AntiAddictionManager.INSTANCE.get()
                .getDialogData(DialogDataId.DAILY_GAME_TIME_DEPLETION_PROMPT);

        // A missing prompt only logs an error and shows nothing.
        if (dialogData != null) {
            new AlertDialog.Builder(act)
                    .setTitle(dialogData.getTitle())
                    .setMessage(dialogData.getBody())
                    .setPositiveButton(dialogData.getButton(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            act.finish();
                            // Finishing the activity and then calling System.exit ends the whole
                            // process, not just this screen.
                            System.exit(0);
                        }
                    })
                    .show();
        } else {
            logger.e("MySDK_AntiAddiction", "Failed to show timeover prompt, dialog data was not found!");
        }
    }
}
