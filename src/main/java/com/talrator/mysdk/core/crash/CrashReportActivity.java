/*
 * Reads the report address, the report JSON, the showLogs flag and the exception message from the
 * starting intent. The report is posted only when both address and JSON are present, and the
 * request is started before the dialog is built, so the dialog appears whatever happens to the
 * request; its outcome is only logged. The dialog cannot be canceled, so its OK button is how the
 * player leaves.
 */
package com.talrator.mysdk.core.crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runs in its own process after a crash: sends the crash report that CustomUncaughtExceptionHandler
 * prepared and tells the player, then closes.
 */
public class CrashReportActivity extends Activity {

    private static final Logger logger = Logger.getLogger(CrashReportActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("crashReportUrl");
        String json = getIntent().getStringExtra("crashReportJson");
        // Missing either extra skips sending but still shows the dialog.
        if (url != null && json != null) {
            sendReport(url, json);
        }

        // The error itself is shown only when logs are to be shown.
        String message = getIntent().getBooleanExtra("showLogs", false) ? getIntent().getStringExtra("exceptionMessage") : "";
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.my_crash_report_text, message))
                .setPositiveButton(R.string.my_label_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void sendReport(String url, String json) {
        try {
            // A malformed address is only logged below; the player still sees the dialog.
            new HttpCaller.Builder(new URL(url))
                    .withRequestMethod(HttpCaller.RequestMethod.POST)
                    .withJSON(json)
                    .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                        @Override
                        public void onHttpResponse(HttpResponse response) {
                            // Only the status code is logged; the body is ignored and nothing is
                            // retried.
                            logger.i("MySDK_Common", "Crash report sent: " + response.getStatusCode());
                        }
                    })
                    .build()
                    .makeRequest();
        } catch (MalformedURLException e) {
            logger.e("MySDK_Common", "Invalid crash report url: " + url);
        }
    }
}
