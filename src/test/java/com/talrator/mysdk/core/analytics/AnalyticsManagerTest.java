/*
 * Registers an analytics listener before MySplashActivity starts and checks the SPLASH events it
 * hears. The first event is the privacy dialog's entry. Once the dialog is accepted, the listener
 * hears the dialog's exit with an accept result and the permissions step's exit.
 */
package com.talrator.mysdk.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.activity.MySplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** A game's analytics listener hears the splash screen's steps. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void listenerReceivesTheSplashEvents() throws Exception {
        Host.startProcess();
        List<String> events = new ArrayList<>();
        // Each event is recorded as its name plus its values copied into a TreeMap, whose keys
        // print sorted. That puts "result" before "state", so the strings compare the same
        // whichever map type the SDK uses.
        AnalyticsManager.INSTANCE.registerAnalyticsEventListener(event -> events.add(event.getName() + " " + new TreeMap<>(event.getValues())));

        Robolectric.buildActivity(MySplashActivity.class).setup();
        assertEquals(AnalyticsEvent.SPLASH + " {state=ppdialog-enter}", events.get(0));

        AlertDialog privacyPolicy = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) privacyPolicy.findViewById(R.id.my_pp_dialog_agree_checkbox)).setChecked(true);
        privacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // contains, rather than a fixed index, lets other events come in between. The whole list
        // is the failure message, so a miss shows everything that was heard.
        assertTrue(events.toString(), events.contains(AnalyticsEvent.SPLASH + " {result=accept, state=ppdialog-exit}"));
        assertTrue(events.toString(), events.contains(AnalyticsEvent.SPLASH + " {state=permissions-exit}"));
    }
}
