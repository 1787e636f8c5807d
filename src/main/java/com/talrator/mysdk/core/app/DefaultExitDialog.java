package com.talrator.mysdk.core.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talrator.mysdk.api.app.ExitCallback;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Asks the player to confirm leaving the game. The answer only goes to the callback; the dialog
 * itself never ends the process.
 */
public class DefaultExitDialog extends AlertDialog {

    private static final Logger log = Logger.getLogger(DefaultExitDialog.class);

    public DefaultExitDialog(Activity activity, final ExitCallback callback) {
        super(activity);
        // Back and outside taps do nothing, so the player has to choose one of the buttons.
        setCancelable(false);
        setTitle(ResourceProvider.INSTANCE.getString(R.string.my_exit_dialog_title));
        setMessage(ResourceProvider.INSTANCE.getString(R.string.my_exit_dialog_text));
        setButton(DialogInterface.BUTTON_POSITIVE, ResourceProvider.INSTANCE.getString(R.string.my_exit_dialog_btn_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log.i("MySDK_Common", "Exit confirmed by the player");
                callback.onExit();
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourceProvider.INSTANCE.getString(R.string.my_exit_dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log.i("MySDK_Common", "Exit cancelled by the player");
                callback.onCancel();
            }
        });
    }
}
