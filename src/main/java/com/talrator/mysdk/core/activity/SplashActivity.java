/*
 * A splash screen base class that hands off to the next activity at most once and holds that
 * hand-off back while the activity is paused. moveToNextActivity always records the request. If
 * the activity is resumed and has not moved yet, it starts the intent SplashManager gives when
 * hasNext is true and then finishes the task's activities. Otherwise onResume replays the recorded
 * request, and the back button is ignored.
 */
package com.talrator.mysdk.core.activity;

import android.app.Activity;

import com.talrator.mysdk.core.log.Logger;

public abstract class SplashActivity extends Activity {

    private final Logger logger = Logger.getLogger(getClass());
    private boolean isActive = true;
    private boolean moveRequested = false;
    private boolean moved = false;

    public void moveToNextActivity() {

        logger.i("MySDK_Ads", "moveToNextActivity requested\n\tActivity is active: "
                + this.isActive + "\n\tAlready moved: " + this.moved);

        // This is set before the check so that a request made while paused is replayed by
        // onResume.
        this.moveRequested = true;

        if (this.isActive && !this.moved) {
            // This is set before startActivity so that a second call, such as the replay from
            // onResume, only logs instead of starting another activity.
            this.moved = true;
            if (SplashManager.INSTANCE.hasNext()) {
                logger.i("MySDK_Ads", "Moving to next activity");
                startActivity(SplashManager.INSTANCE.getNextIntent());
            }
            // This runs even when SplashManager has no next intent, in which case the splash
            // closes with nothing started after it.
            finishAffinity();
        } else {
            if (!this.isActive) {
                logger.i("MySDK_Ads", "Activity is not active, going to postpone moving until it is active again");
            }
            if (this.moved) {
                logger.i("MySDK_Ads", "Already moved, ignoring this request to move to next activity");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Does nothing, the back button is ignored on splash screens.
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once cleared, moveToNextActivity calls made while paused only record the request.
        this.isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isActive = true;

        // moveRequested is never reset, so after a hand-off any later resume re-enters
        // moveToNextActivity, where moved makes it only log.
        if (this.moveRequested) {
            logger.i("MySDK_Ads", "Moving to next activity requested while activity was paused, moving now");
            moveToNextActivity();
        }
    }
}
