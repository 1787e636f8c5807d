package com.talrator.mysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** Sharing starts the system's share chooser from the game's screen with the text and the picture. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Test
    public void aPictureByPathOrBitmapIsSharedWithTheText() throws Exception {
        Host.startProcess();
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

        Features.Social.shareTextAndPicture("我的新纪录!", "content://com.obvetia.highheelschina.mg.files/shot.png");
        Intent send = sent(shadowOf(game).getNextStartedActivity());
        assertEquals("我的新纪录!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.obvetia.highheelschina.mg.files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A bitmap goes into the media store first (Robolectric's resolver answers the insert
        // with the first id; the picture is written to a buffer in place of the device's storage).
        Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        shadowOf(game.getContentResolver()).registerOutputStream(stored, picture);
        Features.Social.shareTextAndPicture("看看我的角色", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        send = sent(shadowOf(game).getNextStartedActivity());
        assertEquals("看看我的角色", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(picture.size() > 0);
    }

    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        return send;
    }
}
