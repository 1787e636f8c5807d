/*
 * Checks customer support once MainActivity is set up. Support is allowed, the text holds the
 * game's id, and showing the support dialog puts up an alert with the expected title and that same
 * text as its message.
 */
package com.talrator.mysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {

    @Test
    public void theSupportDialogShowsTheTextWithTheGamesAppId() throws Exception {
        Host.startProcess();
        // The controller is not kept; only the set-up activity matters here.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(Features.CustomerSupport.isCustomerSupportAllowed());
        String text = Features.CustomerSupport.getCustomerSupportText();
        assertEquals("如需帮助, 请联系客服并提供您的游戏编号: highheelschina", text);

        Features.CustomerSupport.showCustomerSupporDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("客服", shadowOf(dialog).getTitle().toString());
        // The dialog's message must equal the getter's text, so both ways of getting it agree.
        assertEquals(text, shadowOf(dialog).getMessage().toString());
    }
}
