/*
 * Shows a non-cancelable consent dialog on an Activity and reports the outcome to an
 * InternalPostPrivacyPolicyProcessListener. OK accepts only when the agree checkbox is ticked; it
 * then stores true under PREFS_KEY_PRIVACY_POLICY_ACCEPTED in the PREFS_NAME preferences and calls
 * onPPAccepted. Exit stores false and opens a rejection dialog whose quit button calls
 * onPPRefused. Two buttons in the layout open read-only popups that render HTML from the app's
 * assets, and each popup is guarded by a flag so only one copy is open at a time. The steps also
 * send LICENSE or TERMS analytics events.
 */
package com.talrator.mysdk.core.features.privacypolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class PrivacyPolicy {

    private static final Logger log = Logger.getLogger(PrivacyPolicy.class);

    public static final String PREFS_NAME = "mysdk_pp";
    public static final String PREFS_KEY_PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";

    private final InternalPostPrivacyPolicyProcessListener listener;
    /**
     * Each flag is true while its popup is on screen. It is reset only by that popup's confirm
     * button, which is the only way to close it because the popup is not cancelable.
     */
    private boolean mTermsOfUsePopupOpen = false;
    private boolean mPrivacyPolicyPopupOpen = false;

    public PrivacyPolicy(InternalPostPrivacyPolicyProcessListener listener){
        this.listener = listener;
    }

    public void showPrivacyPolicyDialog(final Activity activity){
        // The "view" event fires every time the dialog is shown, before any choice is made. Each
        // event map here is built by an anonymous HashMap subclass initializer.
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LICENSE", new HashMap<String, Object>() {{
            put("state", "view");
        }}));

        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final View ppView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.my_privacy_policy_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Passing null listeners still makes the buttons appear. The real handlers are attached in
        // onShow, so a click no longer dismisses the dialog automatically.
        builder.setCancelable(false)
                .setPositiveButton(R.string.my_pp_dialog_button_ok, null)
                .setNegativeButton(R.string.my_pp_dialog_button_exit, null)
                .setView(ppView);

        final AlertDialog dialog = builder.create();

        // getButton returns null until the dialog is shown, so the button handlers have to be set
        // from this listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox check = ppView.findViewById(R.id.my_pp_dialog_agree_checkbox);
                        // An unticked box leaves the dialog open and shows a toast, so the user
                        // can leave only through OK with the box ticked or through Exit.
                        if(check.isChecked()) {
                            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LICENSE", new HashMap<String, Object>() {{
                                put("state", "accept");
                            }}));
                            // The flag is written with apply, so later reads of these preferences
                            // already see true when onPPAccepted runs, even if the disk write is
                            // still pending.
                            dialog.dismiss();
                            prefs.edit()
                                    .putBoolean(PREFS_KEY_PRIVACY_POLICY_ACCEPTED, true)
                                    .apply();
                            listener.onPPAccepted();
                        } else {
                            // show toast that user must confirm license to proceed
                            Toast.makeText(activity, R.string.my_pp_dialog_text_check_box_flag, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The consent dialog is not dismissed here. Cancelling the rejection
                        // dialog returns the user to it, and a later acceptance overwrites false
                        // with true.
                        prefs.edit()
                                .putBoolean(PREFS_KEY_PRIVACY_POLICY_ACCEPTED, false)
                                .apply();
                        showRejectionDialog(activity);
                    }
                });

            }
        });

        dialog.show();

        // These buttons live inside ppView, not in the dialog's button bar, so they can be wired
        // up after show().
        Button privacyPolicyButton = ppView.findViewById(R.id.my_pp_dialog_privacy_policy_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyPolicyPopup(activity);
            }
        });

        Button termsOfUseButton = ppView.findViewById(R.id.my_pp_dialog_terms_of_use_button);
        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTermsOfUsePopup(activity);
            }
        });

        CheckBox check = ppView.findViewById(R.id.my_pp_dialog_agree_checkbox);
        // Sends a TERMS event on every toggle; for example, ticking then unticking sends "accept"
        // then "decline". The LICENSE accept event is separate and is sent only when OK succeeds.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("TERMS", new HashMap<String, Object>() {{
                    put("state", isChecked ? "accept" : "decline");
                }}));
            }
        });

    }

    private void showPrivacyPolicyPopup(Activity activity){
        if (!mPrivacyPolicyPopupOpen) {
            mPrivacyPolicyPopupOpen = true;
            View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.my_pp_scrollable_content_popup, null);

            TextView title = view.findViewById(R.id.my_pp_scrollable_content_title);
            title.setText(R.string.my_pp_dialog_privacy_policy_title);

            WebView webView = view.findViewById(R.id.my_pp_scrollable_content_webview);
            // The asset text arrives with its line breaks removed by readFileContent. The null
            // base and history URLs mean the content is loaded without either.
            String html = readFileContent(activity, "privacy_policy.html");
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false)
                    .setView(view)
                    .setPositiveButton(R.string.my_pp_dialog_button_confirm,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPrivacyPolicyPopupOpen = false;
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Mirrors showPrivacyPolicyPopup but uses the terms title, terms_of_use.html and its own open
     * flag, so both popups can be open at once.
     */
    private void showTermsOfUsePopup(Activity activity){
        if (!mTermsOfUsePopupOpen) {
            mTermsOfUsePopupOpen = true;
            View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.my_pp_scrollable_content_popup, null);

            TextView title = view.findViewById(R.id.my_pp_scrollable_content_title);
            title.setText(R.string.my_pp_dialog_terms_of_use_title);

            WebView webView = view.findViewById(R.id.my_pp_scrollable_content_webview);
            String html = readFileContent(activity, "terms_of_use.html");
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false)
                    .setView(view)
                    .setPositiveButton(R.string.my_pp_dialog_button_confirm,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mTermsOfUsePopupOpen = false;
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Offers quit or cancel. Only quit reports the decline to analytics and the listener; the
     * empty cancel handler just closes this dialog.
     */
    private void showRejectionDialog(final Activity activity) {
        // define the dialog box builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(false);

        // define the dialog box title, description and button actions
        alertDialogBuilder.setTitle(R.string.my_pripol_rejection_dialog_title);
        alertDialogBuilder.setMessage(R.string.my_pripol_rejection_dialog_text);
        alertDialogBuilder.setPositiveButton(R.string.my_pripol_rejection_dialog_btn_quit_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LICENSE", new HashMap<String, Object>() {{
                            put("state", "decline");
                        }}));
                        // Nothing here closes the consent dialog or finishes the Activity, so what
                        // happens after refusal is left to the listener.
                        listener.onPPRefused();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.my_pripol_rejection_dialog_btn_cancel_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });

        // create and show alert dialog
        alertDialogBuilder.show();
    }
    
    /**
     * Reads an asset line by line with the platform default charset and joins the lines with no
     * separator, so "a\nb" becomes "ab". On an IOException it prints the stack trace and returns
     * the text read so far, which is empty if the file cannot be opened.
     */
    private String readFileContent(Context context, String file){
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(file)));

            // do reading, usually loop until end of file reading
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }
}
