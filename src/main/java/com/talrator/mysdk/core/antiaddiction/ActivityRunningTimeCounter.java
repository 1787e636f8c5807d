package com.talrator.mysdk.core.antiaddiction;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts "elapsed" real time while the target {@link Activity} is resumed (excluding paused time).
 * Must be registered as an {@link Application.ActivityLifecycleCallbacks}
 * to use the elapsed time.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ActivityRunningTimeCounter implements Application.ActivityLifecycleCallbacks {

    // One counter per activity name, kept for the life of the process; repeated calls with the
    // same name return the same object, so its totals are shared by every caller.
    private static final Map<String, ActivityRunningTimeCounter> instances = new HashMap<>();

    private final String activityName;
    private long lastPause;
    private long lastResume;
    private long totalElapsedTime;
    private boolean paused;

    private ActivityRunningTimeCounter(@NonNull String activityName) {
        this.activityName = activityName;
    }

    public static ActivityRunningTimeCounter getInstance(@NonNull String activityName) {
        if (!instances.containsKey(activityName)) {
            instances.put(activityName, new ActivityRunningTimeCounter(activityName));
        }
        return instances.get(activityName);
    }

    /**
     * @return the elapsed time in the target activity in milliseconds
     */
    public long getRunningTimeMs() {
        // not even started
        if (this.lastResume <= 0) {
            return 0;
        }

        if (isActivityPaused()) {
            return this.totalElapsedTime;
        } else {
            return this.totalElapsedTime + (SystemClock.elapsedRealtime() - lastResume);
        }
    }

    /**
     * @return the elapsed time in the target activity in seconds
     */
    public int getRunningTimeSeconds() {
        // Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
        return Math.round((float)getRunningTimeMs() / 1000);
    }

    /**
     * Manually pauses the counter.
     */
    public void pause() {
        if (!this.paused) {
            this.paused = true;
            // Pausing before any resume, or while the activity is paused, only sets the flag,
            // because there is no running interval to add.
            if (this.lastResume > 0 && !isActivityPaused()) {
                this.lastPause = SystemClock.elapsedRealtime();
                this.totalElapsedTime += SystemClock.elapsedRealtime() - this.lastResume;
            }
        }
    }

    /**
     * Manually resumes the counter (only used after a {@link #pause()} call)
     */
    public void resume() {
        if (this.paused) {
            this.paused = false;
            this.lastResume = SystemClock.elapsedRealtime();
        }
    }

    public void reset() {
        this.totalElapsedTime = 0;
        // Restarts the running interval from now, unless the counter or the activity is paused:
        // then the next resume starts it. The paused flag and lastPause are left as they are.
        if (!this.paused && !isActivityPaused()) {
            this.lastResume = SystemClock.elapsedRealtime();
        }
    }

    private boolean isActivityPaused() {
        // Paused means the last pause came after the last resume. Before the first pause lastPause
        // is 0, so this reads as running.
        return this.lastPause - this.lastResume > 0;
    }

    private boolean isTargetActivity(Activity activity) {
        // Compares against the canonical class name, so activityName must be given in that fully
        // qualified form or no callback will ever match.
        return this.activityName.equals(activity.getClass().getCanonicalName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityResumed(Activity activity) {
        if (isTargetActivity(activity)) {
            // While manually paused, lifecycle resumes and pauses are ignored, so only resume()
            // can restart the count.
            if (!paused) {
                this.lastResume = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isTargetActivity(activity)) {
            // Adds the interval since the last resume. Both timestamps come from elapsedRealtime,
            // which keeps counting through deep sleep.
            if (!paused) {
                this.lastPause = SystemClock.elapsedRealtime();
                this.totalElapsedTime += SystemClock.elapsedRealtime() - this.lastResume;
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
