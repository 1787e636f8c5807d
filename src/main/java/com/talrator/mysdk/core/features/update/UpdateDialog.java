package com.talrator.mysdk.core.features.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Tells the player that a new version is out. It cannot be dismissed: its one button opens the
 * download page and leaves the dialog in place.
 */
public class UpdateDialog extends AlertDialog {

    private static final Logger log = Logger.getLogger(UpdateDialog.class);

    public UpdateDialog(final Activity activity, final UpdateData updateData) {
        super(activity);
        setCancelable(false);
        setTitle(ResourceProvider.INSTANCE.getString(R.string.my_update_dialog_title));
        setMessage(String.format(ResourceProvider.INSTANCE.getString(R.string.my_update_dialog_text), updateData.getVersionName()));
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceProvider.INSTANCE.getString(R.string.my_update_dialog_btn_update), (DialogInterface.OnClickListener) null);
        // The button's own listener is replaced once shown, because an AlertDialog button
        // listener always dismisses the dialog.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        log.i("MySDK_Common", "Opening update url " + updateData.getUrl());
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateData.getUrl())));
                    }
                });
            }
        });
    }
}
