/*
 * Alert dialog that tells the user underage play is not allowed, with its title, body and button
 * text taken from string resources through ResourceProvider.
 */
package com.talrator.mysdk.core.antiaddiction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.util.ResourceProvider;

public class UnderageNotAllowedDialog extends AlertDialog {

    public UnderageNotAllowedDialog(Context context) {
        super(context);
        // Back presses and outside taps cannot dismiss it, so the positive button is the way to
        // close it.
        setCancelable(false);
        setTitle(ResourceProvider.INSTANCE.getString(R.string.my_aa_dialog_msg_underage_not_allowed_title));
        setMessage(ResourceProvider.INSTANCE.getString(R.string.my_aa_dialog_msg_underage_not_allowed_body));
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceProvider.INSTANCE.getString(R.string.my_aa_dialog_msg_underage_not_allowed_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ends the whole process, not just the dialog.
                System.exit(0);
            }
        });
    }
}
