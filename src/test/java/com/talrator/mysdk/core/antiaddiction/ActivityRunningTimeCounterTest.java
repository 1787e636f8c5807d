/*
 * Checks ActivityRunningTimeCounter against the clock moved by Host.advance. A counter for one
 * activity class counts only while that class is resumed. A manual pause holds the count across
 * lifecycle changes until a manual resume, and pause or reset while the activity is paused add no
 * background time. Each test targets its own empty activity class, so counters taken through
 * getInstance by class name do not share a name across tests.
 */
package com.talrator.mysdk.core.antiaddiction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talrator.mysdk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityRunningTimeCounterTest {

    public static class GameActivity extends Activity {
    }

    public static class PlayActivity extends Activity {
    }

    public static class OtherActivity extends Activity {
    }

    public static class BackgroundActivity extends Activity {
    }

    /**
     * The counter is registered for the application's lifecycle callbacks, because that is how it
     * sees the target's resumes and pauses.
     */
    private static ActivityRunningTimeCounter counterFor(Class<? extends Activity> target) {
        ActivityRunningTimeCounter counter = ActivityRunningTimeCounter.getInstance(target.getCanonicalName());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(counter);
        return counter;
    }

    @Test
    public void countsOnlyTheTargetActivitysResumedTime() {
        ActivityRunningTimeCounter counter = counterFor(GameActivity.class);
        Host.advance(1000);
        // Time before the target activity ever resumes adds nothing.
        assertEquals(0, counter.getRunningTimeMs());

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create().start().resume();
        Host.advance(5000);
        assertEquals(5000, counter.getRunningTimeMs());
        game.pause();
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).create().start().resume();
        Host.advance(10000);
        other.pause();
        // OtherActivity's 10000 ms leave the count at 5000, because only GameActivity's resume and
        // pause move it.
        assertEquals(5000, counter.getRunningTimeMs());

        game.resume();
        Host.advance(2000);
        // Resuming again adds on to the earlier count: 5000 + 2000 = 7000.
        assertEquals(7000, counter.getRunningTimeMs());
    }

    @Test
    public void manualPauseHoldsTheCountThroughLifecycleUntilResumed() {
        ActivityRunningTimeCounter counter = counterFor(PlayActivity.class);
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class).create().start().resume();
        Host.advance(1499);
        // The seconds value is rounded with 1500 going up: 1499 ms gives 1 and 1500 ms gives 2.
        assertEquals(1, counter.getRunningTimeSeconds());
        Host.advance(1);
        assertEquals(2, counter.getRunningTimeSeconds());

        counter.pause();
        Host.advance(5000);
        play.pause().resume();
        Host.advance(5000);
        // After counter.pause(), both 5000 ms spans and the activity's own pause and resume
        // between them add nothing, so the count stays at 1500.
        assertEquals(1500, counter.getRunningTimeMs());

        counter.resume();
        Host.advance(1000);
        // Only counter.resume() restarts counting: 1500 + 1000 = 2500.
        assertEquals(2500, counter.getRunningTimeMs());
    }

    @Test
    public void pauseAndResetWhileTheActivityIsPausedCountNoBackgroundTime() {
        ActivityRunningTimeCounter counter = counterFor(BackgroundActivity.class);
        ActivityController<BackgroundActivity> app = Robolectric.buildActivity(BackgroundActivity.class).create().start().resume();
        Host.advance(3000);
        app.pause();
        Host.advance(4000);
        counter.pause();
        // The 4000 ms after the activity paused are not counted, and counter.pause() while already
        // paused keeps the count at 3000.
        assertEquals(3000, counter.getRunningTimeMs());

        counter.reset();
        Host.advance(2000);
        // After reset the count starts from 0, and with the activity still paused the 2000 ms that
        // follow add nothing.
        assertEquals(0, counter.getRunningTimeMs());
    }
}
