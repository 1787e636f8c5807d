/*
 * Screen that runs a channel login through LoginManager. On success it starts the next intent from
 * SplashManager, if there is one, and finishes the task's activities. On failure it shows a status
 * message and a retry button. Flags track whether the failure view is up (saved across
 * recreation), whether the activity is resumed, and whether a move was requested or done. Together
 * they let a success that arrives while paused be carried out in onResume, and only once.
 */
package com.talrator.mysdk.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginType;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

/**
 * @exclude
 */
public class LoginActivity extends Activity {

    private static final Logger logger = Logger.getLogger(LoginActivity.class);

    private TextView txtStatus;
    private LinearLayout layoutButtons;

    /**
     * Set to true by doLogin. onCreate checks it before starting a login.
     */
    private boolean loginInProgress = false;
    /**
     * Set by showFailureView and cleared by hideFailureView. It is the only flag saved in
     * onSaveInstanceState.
     */
    private boolean failureViewActive = false;
    private boolean isActive = true;
    /**
     * Set on every call to moveToNextActivity and never cleared. onResume uses it to retry a move
     * that was deferred.
     */
    private boolean moveRequested = false;
    /**
     * Becomes true on the first move that goes through. It blocks every later start or
     * finishAffinity.
     */
    private boolean moved = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the flag means a recreated activity that had failed shows the retry screen
        // instead of starting a new login on its own.
        if (savedInstanceState != null) {
            failureViewActive = savedInstanceState.getBoolean("failureViewActive", false);
        }

        setContentView(R.layout.my_activity_login);

        txtStatus = findViewById(R.id.txtRNAStatus);

        Button btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFailureView();
                doLogin(LoginType.CHANNEL);
            }
        });

        layoutButtons = findViewById(R.id.layoutButtons);

        if (failureViewActive) {
            showFailureView();
        }

        // Starts a login unless the restored state shows the failure view.
        if (!loginInProgress && !failureViewActive) {
            hideFailureView();
            doLogin(LoginType.CHANNEL);
        }
    }

    private void doLogin(LoginType type) {
        loginInProgress = true;

        // onFailure switches to the UI thread before touching views. onResponse calls
        // moveToNextActivity directly.
        LoginManager.INSTANCE.doLogin(type, new Callback<LoginInfo, ErrorResponse>() {
            @Override
            public void onResponse(LoginInfo loginInfo) {
                moveToNextActivity();
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                logger.i("MySDK_Login", "Login failed:" + errorResponse.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFailureView();
                    }
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the failure flag survives recreation. The move and activity flags start from their
        // defaults in the new instance.
        outState.putBoolean("failureViewActive", failureViewActive);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused, moveToNextActivity only records the request and leaves the actual move to
        // onResume.
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;

        // Because moveRequested is never cleared, every resume after a request calls
        // moveToNextActivity again. The moved flag turns repeat calls into a log line.
        if (moveRequested) {
            logger.i("MySDK_Ads", "Moving to next activity requested while activity was paused, moving now");
            moveToNextActivity();
        }

    }

    protected void showFailureView() {
        // The message text and both views become visible, and the flag is set so the state is
        // saved on recreation.
        txtStatus.setText("实名认证失败. 请您确认您输入的信息是否正确. 请确认您连到网络");
        txtStatus.setVisibility(View.VISIBLE);
        layoutButtons.setVisibility(View.VISIBLE);
        failureViewActive = true;
    }

    protected void hideFailureView() {
        txtStatus.setVisibility(View.GONE);
        layoutButtons.setVisibility(View.GONE);
        failureViewActive = false;
    }

    /**
     * The empty override consumes back presses, so this screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {
        // NOP - backpress cancelled
    }

    private void moveToNextActivity() {
        logger.i("MySDK_Ads", "moveToNextActivity requested\n" +
                "\tActivity is active: " + isActive + "\n" +
                "\tAlready moved: " + moved);
        // The request is recorded before the checks so a deferred move can be replayed from
        // onResume.
        moveRequested = true;

        // Example: the login succeeds while paused, so isActive is false and only the log runs.
        // onResume then sets isActive to true and calls again, moved becomes true, and the next
        // activity starts once.
        if (isActive && !moved) {
            moved = true;

            // When SplashManager has no next intent, nothing is started and finishAffinity alone
            // closes this screen and the activities below it in the task.
            if (SplashManager.INSTANCE.hasNext()) {
                logger.i("MySDK_Ads", "Moving to next activity");
                startActivity(SplashManager.INSTANCE.getNextIntent());
            }

            //Do not return back to previous activities
            finishAffinity();
        } else {
            if (!isActive) {
                logger.i("MySDK_Ads", "Activity is not active, going to postpone moving until it is active again");
            }
            if (moved) {
                logger.i("MySDK_Ads", "Already moved, ignoring this request to move to next activity");
            }
        }
    }
}
