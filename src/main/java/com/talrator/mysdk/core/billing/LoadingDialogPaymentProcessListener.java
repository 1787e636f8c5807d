package com.talrator.mysdk.core.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;

/**
 * Shows a loading dialog that cannot be canceled over the foreground activity while a payment
 * runs. Both calls are posted to the main looper, so a dismissal never runs before its show.
 * Without a foreground activity no dialog is shown. Overlapping payments share one dialog, which
 * is dismissed when the last of them ends.
 */
public class LoadingDialogPaymentProcessListener implements PaymentProcessListener {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ProgressDialog dialog;
    private int running;

    @Override
    public void onStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                running++;
                Activity activity = ForegroundActivityExecutor.INSTANCE.getActivity();
                if (dialog != null || activity == null || activity.isFinishing()) {
                    return;
                }
                dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.my_billing_loading_text));
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    @Override
    public void onFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (--running == 0 && dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
