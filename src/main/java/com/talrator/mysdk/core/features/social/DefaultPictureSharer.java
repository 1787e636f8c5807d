/*
 * Both sharePicture forms hand their work to ForegroundActivityExecutor and run it with the
 * activity it supplies, then meet in share(), which builds one ACTION_SEND intent and wraps it in
 * a chooser. The Uri form passes its Uri on as given. The Bitmap form first writes the image into
 * the media store and shares the Uri string that returns, stopping with a logged error if storing
 * gives null.
 */
package com.talrator.mysdk.core.features.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;

/**
 * Shares a picture with a text through the system's share chooser, started from the foreground
 * activity.
 */
public class DefaultPictureSharer {

    private static final Logger log = Logger.getLogger(DefaultPictureSharer.class);

    public void sharePicture(final Uri pictureUri, final String text) {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                share(activity, pictureUri, text);
            }
        });
    }

    public void sharePicture(final Bitmap bitmap, final String text) {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                // The bitmap is stored in the media store first, so other apps can read it by Uri.
                String stored = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
                        "share_" + System.currentTimeMillis(), text);
                // A null answer means the image was not stored; the share is dropped and the
                // caller is not told.
                if (stored == null) {
                    log.e("MySDK_Common", "Failed to store the picture to share");
                    return;
                }
                share(activity, Uri.parse(stored), text);
            }
        });
    }

    private void share(Activity activity, Uri pictureUri, String text) {
        log.i("MySDK_Common", "Sharing picture " + pictureUri);
        // The text and the picture travel in the same intent, so the receiving app gets both.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, pictureUri);
        // Lets whichever app is picked in the chooser read the picture through the Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser's heading to the system.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
