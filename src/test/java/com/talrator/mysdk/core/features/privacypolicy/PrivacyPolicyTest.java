/*
 * Builds the splash activity, takes the dialog it shows as the latest AlertDialog, and works
 * through it in order: OK with the box unticked, each link, then Exit and its confirmation.
 * Acceptance is read from the mysdk_pp preferences, and each popup is found the same way, as the
 * newest AlertDialog.
 */
package com.talrator.mysdk.core.features.privacypolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.activity.MySplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash's privacy policy dialog: OK needs the box ticked, the links open the two texts, Exit can end the game. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void uncheckedOkLinksAndRefusal() throws Exception {
        Host.startBackend();
        Host.startProcess();
        Activity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
        SharedPreferences prefs = splash.getSharedPreferences("mysdk_pp", Context.MODE_PRIVATE);
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();

        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请先勾选同意隐私政策和用户协议", ShadowToast.getTextOfLatestToast());
        assertTrue(policy.isShowing());
        // Refusing OK writes nothing, so the key is absent rather than false.
        assertFalse(prefs.contains("privacy_policy_accepted"));

        AlertDialog privacyPolicy = openLink(policy, R.id.my_pp_dialog_privacy_policy_button, "隐私政策", "<h3>隐私政策</h3>");
        policy.findViewById(R.id.my_pp_dialog_privacy_policy_button).performClick();
        // A second tap on the same link opens no new popup, because the latest dialog is still the
        // first one.
        assertSame(privacyPolicy, ShadowAlertDialog.getLatestAlertDialog());
        close(privacyPolicy);
        close(openLink(policy, R.id.my_pp_dialog_terms_of_use_button, "用户协议", "<h3>用户协议</h3>"));
        assertTrue(policy.isShowing());

        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog rejection = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(rejection).getTitle().toString());
        // The default true would come back if nothing were stored, so false here shows that Exit
        // wrote false.
        assertFalse(prefs.getBoolean("privacy_policy_accepted", true));
        assertEquals(0, Host.expectExit(() -> {
            rejection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the click posts, and Host.expectExit must see 0
            // from it.
            shadowOf(Looper.getMainLooper()).idle();
        }));
        assertTrue(splash.isFinishing());
    }

    private static AlertDialog openLink(AlertDialog policy, int button, String title, String html) {
        policy.findViewById(button).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(title, ((TextView) popup.findViewById(R.id.my_pp_scrollable_content_title)).getText().toString());
        WebView page = popup.findViewById(R.id.my_pp_scrollable_content_webview);
        // The popup loads its text through loadDataWithBaseURL. Only the heading is checked, so
        // the rest of the page can change.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(html));
        return popup;
    }

    private static void close(AlertDialog popup) {
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled before the check so that any dismissal posted by the click has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
    }
}
