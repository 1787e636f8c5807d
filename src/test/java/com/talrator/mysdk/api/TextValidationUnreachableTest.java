/*
 * Starts only the SDK process and asks for a validation before any main activity exists. It checks
 * that the SDK logs the finished check but holds the answer back. Once MainActivity is set up, the
 * callback runs exactly once, on the main looper, with CHECK_FAILED and the original text.
 */
package com.talrator.mysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.features.textvalidation.TextValidationCallback;
import com.talrator.mysdk.api.features.textvalidation.TextValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * No stand-in backend runs in this JVM, so the validation server is unreachable. The answer waits
 * for the game's main activity and reaches the game on its UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TextValidationUnreachableTest {

    @Test
    public void anUnreachableServerGivesCheckFailedOnceTheMainActivityIsUp() throws Exception {
        Host.startProcess();
        final List<TextValidationResult> results = new ArrayList<>();
        Features.TextValidation.validateText("小明", new TextValidationCallback() {
            public void onTextValidation(TextValidationResult result) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(result);
            }
        });
        // The wait is for the SDK's log line starting with "Word validation result", which marks
        // the server check as finished. The empty list that follows therefore shows an answer that
        // is being held, not one still in flight.
        assertTrue(Host.idleUntil(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.startsWith("Word validation result")), 20000));
        assertTrue(results.isEmpty());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the activity hands over the held answer at once, so exactly one result is
        // counted without any further idling.
        assertEquals(1, results.size());
        assertEquals(TextValidationResult.ResultCode.CHECK_FAILED, results.get(0).getResultCode());
        assertEquals("小明", results.get(0).getText());
    }
}
