/*
 * Starts the test backend and the SDK process, then sets up the game's main activity. It sends two
 * texts through Features.TextValidation.validateText with one shared callback. It checks that each
 * answer arrives on the main looper, in the order the texts were sent, with the text it was asked
 * about and its result code.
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
import com.talrator.mysdk.api.features.textvalidation.TextValidationResult.ResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The game checks names the player typed against the stand-in backend's blocked words. */
@RunWith(RobolectricTestRunner.class)
public class TextValidationTest {

    @Test
    public void theServerTellsAllowedTextsFromBlockedOnes() throws Exception {
        Host.startBackend();
        Host.startProcess();
        // The main activity is set up before validating, because the unreachable-server test shows
        // answers are held back until it exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        final List<TextValidationResult> results = new ArrayList<>();
        TextValidationCallback callback = new TextValidationCallback() {
            public void onTextValidation(TextValidationResult result) {
                // Asserted inside the callback, so an answer delivered off the UI thread fails the
                // test.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(result);
            }
        };

        Features.TextValidation.validateText("小明", callback);
        // The second text is sent only after the first answer is in, so results.get(0) and get(1)
        // line up with the texts by order. Each wait allows up to 10000 ms.
        assertTrue(Host.idleUntil(() -> results.size() == 1, 10000));
        Features.TextValidation.validateText("我爱赌博", callback);
        assertTrue(Host.idleUntil(() -> results.size() == 2, 10000));

        assertEquals(ResultCode.VALID, results.get(0).getResultCode());
        assertEquals("小明", results.get(0).getText());
        assertEquals(ResultCode.INVALID, results.get(1).getResultCode());
        assertEquals("我爱赌博", results.get(1).getText());
    }
}
