/*
 * Builds an AlertDialog whose title and OK label come from ResourceProvider and whose message is
 * read once from Features.CustomerSupport when the dialog is constructed.
 */
package com.talrator.mysdk.core.features.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Shows how the player can reach customer support.
 */
public class CustomerSupportDialog extends AlertDialog {

    public CustomerSupportDialog(Activity activity) {
        super(activity);
        setTitle(ResourceProvider.INSTANCE.getString(R.string.my_customer_support_title));
        setMessage(Features.CustomerSupport.getCustomerSupportText());
        // The OK button only dismisses; setCancelable is never called, so back and outside taps
        // can close the dialog too.
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
