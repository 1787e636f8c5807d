/*
 * Stores 650 as the installed game version in Settings, accepts the privacy dialog on
 * MySplashActivity, and waits for the UpdateDialog that the backend's newer release brings up. It
 * then checks that the splash stays put while the dialog is open. The dialog's positive button
 * must start an ACTION_VIEW intent for the download and leave the dialog showing.
 */
package com.talrator.mysdk.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.features.update.UpdateDialog;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An installed version older than the backend's release (651) stops the splash at the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class SplashUpdateCheckTest {

    @Test
    public void anOlderVersionShowsTheUpdateDialogWhichOpensTheDownload() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        // commit writes the version synchronously, so it is in place before the splash is built on
        // the next line.
        Settings.INSTANCE.getPrefs().edit().putInt(Config.GAME_VERSION_CODE.key(), 650).commit();

        Robolectric.buildActivity(MySplashActivity.class).setup();
        // Right after setup, the latest dialog is the privacy policy, and the update dialog is
        // awaited only after it is accepted.
        AlertDialog privacyPolicy = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) privacyPolicy.findViewById(R.id.my_pp_dialog_agree_checkbox)).setChecked(true);
        privacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 20000));
        UpdateDialog update = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals("新版本 3.3.4 已发布, 请更新后继续游戏", shadowOf(update).getMessage().toString());
        // Long past the display time the splash still waits: no login screen.
        Host.advance(10000);
        // advance(10000) runs well past the splash's display time, and assertFalse on a 3000 ms
        // wait shows that no activity starts while the update dialog is open.
        assertFalse(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));

        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://backend.example/download/highheelschina-3.3.4.apk"), download.getData());
        // Opening the download does not dismiss the dialog.
        assertTrue(update.isShowing());
    }
}
