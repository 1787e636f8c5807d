/*
 * Enforces age-based play and purchase limits for a logged-in player. It authenticates the player
 * against a remote service, opens and keeps a session alive, checks play time and purchase amounts
 * against the player's age, and shows blocking dialogs. One inner instance, created once by init,
 * owns all state: session ID, user data, settings and the step timer. It reacts to events posted
 * on the shared EventBus; most flows post an event such as SessionExpiredEvent or
 * InitGovSessionEvent and let the matching @Subscribe handler carry on, using the callback carried
 * inside the event. Lifecycle callbacks for the configured main activity start the session when it
 * is created, run a periodic StepEvent timer while it is resumed, and go offline when it is
 * destroyed; monthly purchase totals live in a private SharedPreferences file keyed by player ID.
 */
package com.talrator.mysdk.core.antiaddiction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.api.AntiAddictionApiService;
import com.talrator.mysdk.core.antiaddiction.api.AntiAddictionSettings;
import com.talrator.mysdk.core.antiaddiction.api.Event;
import com.talrator.mysdk.core.antiaddiction.api.GoOfflineResult;
import com.talrator.mysdk.core.antiaddiction.api.TalraTorAntiAddictionApiService;
import com.talrator.mysdk.core.antiaddiction.api.OfflineAntiAddictionApiService;
import com.talrator.mysdk.core.antiaddiction.api.PlayerDataResponse;
import com.talrator.mysdk.core.antiaddiction.api.ResponseCallback;
import com.talrator.mysdk.core.antiaddiction.api.RidCheckRequest;
import com.talrator.mysdk.core.antiaddiction.api.SessionAuth;
import com.talrator.mysdk.core.antiaddiction.api.SessionInitResponse;
import com.talrator.mysdk.core.antiaddiction.api.SessionRefreshResponse;
import com.talrator.mysdk.core.antiaddiction.events.InitGovSessionEvent;
import com.talrator.mysdk.core.antiaddiction.events.RIDCheckNeededEvent;
import com.talrator.mysdk.core.antiaddiction.events.SessionExpiredEvent;
import com.talrator.mysdk.core.antiaddiction.events.StateChangedEvent;
import com.talrator.mysdk.core.antiaddiction.events.StepEvent;
import com.talrator.mysdk.core.antiaddiction.events.TimeOverEvent;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.UserData;
import com.talrator.mysdk.core.login.rid.IDCheckDialog;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.ServerTime;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.talrator.mysdk.core.util.ResourceProvider;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AntiAddictionManager handles the anti-addiction logic for players.
 */
public enum AntiAddictionManager {
  /**
   * The single enum constant is the process-wide holder of the manager instance.
   */
  INSTANCE;

  /**
   * Stays null until init runs, so get() returns null for any caller that runs before init.
   */
  private AntiAddictionManagerInstance instance = null;

  public void init(Context context) {
    if (instance == null) {
      instance = new AntiAddictionManagerInstance(context.getApplicationContext());

      SharedPreferences prefs = Settings.INSTANCE.getPrefs();
      if (prefs.getBoolean(Config.IGNORE_ANTI_ADDICTION_SYSTEM.key(), (boolean) Config.IGNORE_ANTI_ADDICTION_SYSTEM.defValue())) {
        instance.disable();
      } else {
        // This registration is what lets the @Subscribe methods below receive posted events;
        // without it, session init, steps and time-over handling never happen.
        EventBus.getDefault().register(instance);
      }
    }
  }


  public AntiAddictionManagerInstance get() {
    return instance;
  }


  /**
   * Holds every piece of mutable state and reacts to activity lifecycle events. All network work
   * goes through the current service, whose results come back through ResponseCallback objects.
   */
  public static class AntiAddictionManagerInstance implements Application.ActivityLifecycleCallbacks {

    /**
     * The purchase-amount and timestamp keys get the current player ID appended, so each player on
     * the device has a separate monthly total.
     */
    public static final String PREFS_KEY_TALRATOR_SESSION_ID = "talrator_session_id";
    public static final String PREFS_KEY_MONTHLY_PURCHASE_AMOUNT = "monthly_purchase_amount";
    public static final String PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP = "monthly_purchase_amount_saved_timestamp";
    public static final String PREFS_KEY_SETTINGS_CHANGED_TIMESTAMP = "settings_changed_timestamp";


    private static final Logger logger = Logger.getLogger(AntiAddictionManagerInstance.class);

    private static final String TAG_AA = "MySDK_AntiAddiction";
    private static final String TAG_MY = "MySDK_Common";

    /**
     * getPrefs appends "data" to this prefix to name the one preferences file that holds session
     * ID, settings JSON and purchase totals.
     */
    private static final String PREFS_NAME_PREFIX = "my_antiaddiction_v2_";

    /**
     * Each limit counts attempts including the first. Requests start with count 1 and retry only
     * while count < 2, so a request that keeps failing with HTTP 500 is sent twice in total.
     */
    private static final int CFG_MAX_SETTING_REQ_RETRY_COUNT = 2;
    private static final int CFG_MAX_AUTH_REQ_RETRY_COUNT = 2;
    private static final int CFG_MAX_RID_CHECK_REQ_RETRY_COUNT = 2;
    private static final int CFG_MAX_SEND_EVENT_RETRY_COUNT = 2;

    /**
     * Monthly caps are compared with the locally stored monthly total in
     * getRemainingBalanceInFens: the first applies to ages 8 to 15, the second to ages 16 and 17.
     */
    private static final int CFG_LIMIT_MONTHLY_PURCHASE_AMOUNT_UNDER_16 = 20000;
    private static final int CFG_LIMIT_MONTHLY_PURCHASE_AMOUNT_UNDER_18 = 40000;
    /**
     * Per-purchase caps returned by getUserMaxSinglePaymentAmountInFens for ages 8 to 15 and 16 to
     * 17.
     */
    private static final int CFG_SINGLE_PURCHASE_AMOUNT_UNDER_16 = 5000;
    private static final int CFG_SINGLE_PURCHASE_AMOUNT_UNDER_18 = 10000;

    /**
     * Parsed from the embedded JSON when the instance is built. getDialogData falls back to it
     * when server prompts are absent or have no matching entry.
     */
    private final AntiAddictionSettings defaultSettings = getDefaultSettings();
    /**
     * Null until loadSettings restores saved JSON or requestSettings gets a response. When
     * present, its prompts are searched before the built-in ones.
     */
    private AntiAddictionSettings overriddenSettings = null;
    /**
     * Restored from prefs in the constructor and replaced by each successful auth. It becomes "-1"
     * after an auth failure with code -3. When it is null, onInitGovSession authenticates before
     * initialising.
     */
    private String sessionId = null;
    private final Context appContext;
    /**
     * Null until setUserData runs; an age of -1 means the age is not known yet.
     */
    private UserData userData = null;
    /**
     * Taken from the latest settings response. When true, isPlayingAllowed lets minors play in the
     * allowed hour on any day of the week.
     */
    private boolean holiday = false;
    /**
     * Null whenever the step timer is stopped. A cancelled java.util.Timer cannot schedule new
     * tasks, so every restart creates a fresh Timer.
     */
    private Timer timer = new Timer();
    /**
     * Poll interval in milliseconds, never set below 60000; it applies only to
     * timers created after it changes.
     */
    private long refreshRate = 60000L;
    /**
     * Starts as the network service. startAntiAddictionSession may swap it for the offline
     * service, and all later requests use whichever one is current.
     */
    private AntiAddictionApiService service;
    /**
     * Cleared by disable(); nothing in this class sets it back to true.
     */
    private boolean enabled = true;

    /**
     * Set while the identification info dialog is on screen, so a second StateChangedEvent does
     * not stack another copy.
     */
    private boolean isInfoDialogVisible = false;


    /**
     * loadSettings runs first, so the stored refresh rate and prompts are in place before any
     * timer starts. The cast requires the application context to be an Application. The stored
     * session ID lets onInitGovSession skip auth on the next start. The settings request comes
     * last, once the service exists.
     */
    AntiAddictionManagerInstance(Context context) {
      appContext = context.getApplicationContext();
      loadSettings();
      // Requests run on a single-thread executor, and the service is given a Handler on the main
      // looper.
      service = new TalraTorAntiAddictionApiService(Executors.newSingleThreadExecutor(), new Handler(Looper.getMainLooper()));

      final Application app = (Application) appContext;
      app.registerActivityLifecycleCallbacks(this);
      sessionId = getPrefs().getString(PREFS_KEY_TALRATOR_SESSION_ID, null);
      requestSettings();
    }


    /**
     * Fetches server settings once, with at most one retry on HTTP 500. Does nothing when the
     * manager is disabled.
     */
    private void requestSettings() {

      if (enabled) {
        AaRequestBase req = new AaRequestBase();
        req.count = 1;
        req.callback = new ResponseCallback<AntiAddictionSettings>() {
          @Override
          public void onResponse(AntiAddictionSettings response) {
            if (response != null) {

              // The server time is in seconds and is multiplied by 1000 before it seeds
              // ServerTime, which getCurrentTimeInMillis and isPlayingAllowed read later.
              if(response.getServerTime() > 0){
                logger.i(TAG_AA, "Request Settings Success. Setting server time.");
                ServerTime.initialize(response.getServerTime()*1000);
              }

              // The overridden prompts and the holiday flag are replaced on every non-null
              // response, even when the timestamp check below finds nothing new. Only persistence
              // and the refresh rate depend on that check.
              overriddenSettings = response;
              holiday = response.isHoliday();
              SharedPreferences prefs = getPrefs();
              final long modifiedTs = response.getModifiedTs();
              // With no stored timestamp the default is 0, so any positive modifiedTs counts as
              // new.
              final long storedTs = prefs.getLong(PREFS_KEY_SETTINGS_CHANGED_TIMESTAMP, 0L);

              if (storedTs < modifiedTs) {
                logger.i(TAG_AA, "Updated settings received, saving now");
                // The value is in seconds. For example, 120 becomes 120000 ms, while 30 falls
                // below the floor and becomes 60000 ms. Running timers keep their old period until
                // they are recreated.
                final int refreshRateSeconds = response.getSettings().getRefreshRate();
                if (refreshRateSeconds >= 60) {
                  AntiAddictionManagerInstance.this.refreshRate = refreshRateSeconds * 1000;
                } else {
                  logger.w(TAG_AA, "Received refreshrate was too small, setting to minimum of 60s");
                  AntiAddictionManagerInstance.this.refreshRate = 60000L;
                }

                try {
                  final String json = AntiAddictionSettingsParser.serialize(response).toString();
                  logger.i(TAG_AA, "Going to store settings json to prefs: " + json);
                  // Stored under the key that loadSettings reads on the next start, so the last
                  // server prompts survive restarts and outages.
                  prefs.edit().putString("storedSettingsJson", json).apply();

                  logger.i(TAG_AA, "Updated settings: " + overriddenSettings.toString());
                } catch (JSONException ex) {
                  logger.e(TAG_AA, "Failed to serialize settings: " + ex);
                }
              } else {
                logger.i(TAG_AA, "Settings are up to date");
              }
            } else {
              logger.e(TAG_AA, "Settings request returned null");
            }
          }

          @Override
          public void onFailure(int errorCode, String errorMessage) {
            logger.e(TAG_AA, String.format("Failed to fetch settings: %d %s", errorCode, errorMessage));
            // Only HTTP 500 is retried. Any other failure leaves whatever settings loadSettings
            // restored, or the built-in defaults.
            boolean shouldRetry = (errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR) && (req.count < CFG_MAX_SETTING_REQ_RETRY_COUNT);
            if (shouldRetry) {
              req.count++;
              // The same callback object is sent again, so its failure branch sees the updated
              // count and the second 500 ends the retries.
              service.requestSettings((ResponseCallback<AntiAddictionSettings>) req.callback);
            }
          }
        };

        service.requestSettings((ResponseCallback<AntiAddictionSettings>) req.callback);
      }
    }


    /**
     * Needs a foreground activity. The dialog cannot be cancelled, so the only way out is Retry.
     * Retry reposts the same event, which runs onSessionExpired again with the same callback and
     * flags; each further failure shows the dialog again.
     */
    private void showAuthRetryDialog(final SessionExpiredEvent event) {
      final Activity act = ForegroundActivityExecutor.INSTANCE.getActivity();
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new AlertDialog.Builder(act)
              .setCancelable(false)
              .setTitle(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_init_network_error_title))
              .setMessage(ResourceProvider.INSTANCE.getString(R.string.my_label_dialog_init_network_error_text))
              .setPositiveButton(ResourceProvider.INSTANCE.getString(R.string.my_common_btn_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  EventBus.getDefault().post(event);
                }
              }).show();
        }
      });
    }


    /**
     * Reports through the callback whether the player reaches the configured age limit. The result
     * is true when the manager is disabled, an immediate comparison when the age is already known,
     * and otherwise the outcome of a server auth. When the server reports an unknown age, the
     * answer arrives only after the ID check completes.
     */
    public void startAntiAddictionSession(LoginData data, final Callback<Boolean, ErrorResponse> callback) {
      AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("ANTIADDICTION", new HashMap<String, Object>() {{
        put("state", "start");
      }}));


      if (enabled) {

        // A known age skips network auth entirely. For example, age 20 with a limit of 18 answers
        // true at once.
        if (data.getUserData() != null && data.getUserData().getAge() > -1) {
          logger.i(TAG_AA, "Asked to start AA Session and player age is already defined: " + data.getUserData().getAge());
          logger.i(TAG_AA, "Turning on AA Offline mode");
          // From here on every request for the rest of the process uses the offline service,
          // including goOffline and step refreshes.
          service = new OfflineAntiAddictionApiService(appContext);
          setUserData(data.getUserData());

          final int ageLimit = getAgeLimit();
          if (data.getUserData().getAge() >= ageLimit) {
            callback.onResponse(true);
          } else {
            callback.onResponse(false);
          }
          return;
        }

        // Offline mode still goes through the auth event below, but that event is served by the
        // offline service.
        boolean offlineMode = Settings.INSTANCE.getPrefs().getBoolean(Config.ANTI_ADDICTION_OFFLINE_MODE.key(), (Boolean) Config.ANTI_ADDICTION_OFFLINE_MODE.defValue());
        if (offlineMode) {
          logger.i(TAG_AA, "Asked to start AA Session in Offline mode.");
          logger.i(TAG_AA, "Turning on AA Offline mode");
          service = new OfflineAntiAddictionApiService(appContext);
        }
        // Runs after onSessionExpired has authenticated. It can run a second time when doRidCheck
        // succeeds, because the RID check hands this same callback along.
        ResponseCallback<PlayerDataResponse> playerDataCallback = new ResponseCallback<PlayerDataResponse>() {
          @Override
          public void onResponse(PlayerDataResponse response) {
            logger.i(TAG_AA, "Age: " + response.getAge());
            logger.i(TAG_AA, "Old sessionID: " + sessionId);
            // The session ID is replaced before setUserData so that any event setUserData posts
            // already sees the new session.
            sessionId = response.getTalratorSessionId();
            logger.i(TAG_AA, "New sessionID: " + sessionId);

            setUserData(new UserData(response.getAge(), response.getTalratorPlayerId()));

            // A negative age means the player is not identified yet, and this branch does not
            // answer the caller. RIDCheckNeededEvent carries this callback into the
            // SessionExpiredEvent built in onRIDCheckNeeded, and doRidCheck calls it again with
            // the checked player data.
            if (response.getAge() < 0) {
              logger.i(TAG_AA, "Requesting RID Check based on auth result.");
              EventBus.getDefault().post(new RIDCheckNeededEvent(this, response.getName(), response.getRID()));
            } else {

              final int ageLimit = getAgeLimit();
              if (response.getAge() >= ageLimit) {
                callback.onResponse(true);
              } else {
                callback.onResponse(false);
              }
            }
          }

          @Override
          public void onFailure(int errorCode, String errorMessage) {
            logger.i(TAG_AA, "Reached onFailure set in startAntiAddictionSession");
            callback.onFailure(new ErrorResponse(errorCode, errorMessage));
          }
        };
        // Posted with both flags set to true, unlike the internal re-auth posts, which pass false
        // and false.
        EventBus.getDefault().post(new SessionExpiredEvent(playerDataCallback, true, true));
      } else {
        callback.onResponse(true);
      }
    }

    /**
     * The limit is stored as a string and parsed on every call, so a non-numeric stored value
     * makes parseInt throw NumberFormatException. With "18", a player aged 17 gets false.
     */
    private int getAgeLimit(){
      final SharedPreferences prefs = Settings.INSTANCE.getPrefs();
      final String ageMin = prefs.getString(Config.ANTI_ADDICTION_AGE_LIMIT.key(), Config.ANTI_ADDICTION_AGE_LIMIT.defValue() + "");
      return Integer.parseInt(ageMin);
    }

    /**
     * Authenticates the logged-in player with the app ID and retries once on HTTP 500. Any other
     * failure, or a second 500, goes to responseCallback.onFailure. When the manager is disabled,
     * neither callback method is called.
     */
    public void authenticateSession(final ResponseCallback<PlayerDataResponse> responseCallback) {
      if (enabled) {
        logger.i(TAG_AA, "Authenticating session");
        SessionAuth.AuthParams authParams = new SessionAuth.AuthParams(
            LoginManager.INSTANCE.getLoginInfo().getPlayerID(),
            Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), Config.APP_ID.defValue() + ""),
            "YOUR_AUTH_SECRET"
        );

        AaRequestHandlerAuthenticateSession req = new AaRequestHandlerAuthenticateSession();
        req.count = 1;
        req.param = new SessionAuth("talrator_pw", authParams);
        req.callback = new ResponseCallback<PlayerDataResponse>() {
          @Override
          public void onResponse(final PlayerDataResponse response) {
            // Server time arrives in seconds and is turned into milliseconds for ServerTime.
            if(response.getServerTime() > 0){
              logger.i(TAG_AA, "Auth success. Setting server time.");
              ServerTime.initialize(response.getServerTime()*1000);
            }
            // The response goes out unchanged; storing the session ID and user data is left to the
            // caller, such as onSessionExpired.
            responseCallback.onResponse(response);
          }

          @Override
          public void onFailure(int errorCode, String errorMessage) {
            logger.e(TAG_AA, "Session authentication failure: " + errorCode + ", " + errorMessage);
            boolean shouldRetry = errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR && req.count < CFG_MAX_AUTH_REQ_RETRY_COUNT;
            if (shouldRetry) {
              req.count++;
              // Resends the same SessionAuth and callback; the bumped count stops a third attempt.
              service.authenticateSession(req.param, (ResponseCallback<PlayerDataResponse>) req.callback);
            } else {
              responseCallback.onFailure(errorCode, errorMessage);
            }
          }
        };
        service.authenticateSession(req.param, (ResponseCallback<PlayerDataResponse>) req.callback);
      }
    }

    /**
     * Disabling is permanent for this instance. The EventBus registration stays in place, so later
     * events still reach handlers, and those that check enabled do nothing.
     */
    public void disable() {
      enabled = false;
      logger.i(TAG_AA, "Going to disable AntiAddictionManager");
      Application app = (Application) appContext;
      app.unregisterActivityLifecycleCallbacks(this);
      // Stops the step timer so no further StepEvents are posted after disabling.
      if (timer != null) {
        timer.cancel();
        timer.purge();
        timer = null;
      }
    }

    /**
     * Opens the server-side play session with the current session ID. Without one, it
     * authenticates first and then reposts this same event.
     */
    @Subscribe
    public void onInitGovSession(InitGovSessionEvent event) {
      logger.i(TAG_AA, "onInitGovSession");
      AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("ANTIADDICTION", new HashMap<String, Object>() {{
        put("state", "init-gov-session");
      }}));

      // Every retry, repost and re-auth path below reuses this event, so its callback and retry
      // flag carry across attempts.
      if (sessionId != null) {

        AaRequestBase req = new AaRequestBase();
        req.count = 1;
        req.sessionId = sessionId;
        req.callback = new ResponseCallback<SessionInitResponse>() {
          @Override
          public void onResponse(SessionInitResponse response) {
            logger.i(TAG_AA, "Session init successful!");

            if (event.getCallback() != null) {
              event.getCallback().onResponse(response);
            }
          }

          @Override
          public void onFailure(int errorCode, String errorMessage) {
            logger.e(TAG_AA, "Init failure: " + errorCode + ", " + errorMessage);

            // For adults, any init failure is reported as success with an empty response, so the
            // caller carries on as normal.
            if (isAdult()) {
              logger.w(TAG_AA, "Player is adult. Going to ignore init failure.");
              if (event.getCallback() != null) {
                event.getCallback().onResponse(new SessionInitResponse());
              }
              return;
            }

            // Init reuses the auth retry limit: one resend on HTTP 500.
            boolean shouldRetry = errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR && req.count < CFG_MAX_AUTH_REQ_RETRY_COUNT;
            if (shouldRetry) {
              req.count++;
              service.initSession(req.sessionId, (ResponseCallback<SessionInitResponse>) req.callback);
              return;
            }

            // -3: offline mode
            if (errorCode == -3) {
              logger.w(TAG_AA, "Offline mode. Going to ignore init failure.");
              if (event.getCallback() != null) {
                event.getCallback().onResponse(new SessionInitResponse());
              }
              return;
            }

            // For a 403, the response body is parsed as JSON and its error_num decides between
            // ending play and treating init as already done.
            if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {

              // Stays -1 when the body is not JSON or lacks the field, which leads to the "already
              // called" branch and a success answer.
              int errorNum = -1;
              try {
                errorNum = new JSONObject(errorMessage).getInt("error_num");
              } catch (JSONException e) {
                e.printStackTrace();
              }

              logger.i(TAG_AA, "Detailed error number is " + errorNum);
              // Codes 45 and 42 end play through TimeOverEvent using the main activity. The
              // event's callback is not called on this path.
              if (errorNum == 45 || errorNum == 42) {
                EventBus.getDefault().post(new TimeOverEvent(false));

              } else {
                logger.w(TAG_AA, "Init already called");
                if (event.getCallback() != null) {
                  event.getCallback().onResponse(new SessionInitResponse());
                }
              }
            } else {

              logger.i(TAG_AA, "Init failure. Is retry allowed? " + event.isRetryAllowed());
              // Each event gets one re-auth, because the flag is cleared on the event itself. For
              // example, a first 500-free failure such as 401 triggers re-auth and a repost; a
              // second 401 finds the flag false and goes to onFailure.
              if (event.isRetryAllowed()) {
                event.setRetryAllowed(false);


                ResponseCallback<PlayerDataResponse> reAuthCallback = new ResponseCallback<PlayerDataResponse>() {
                  @Override
                  public void onResponse(PlayerDataResponse response) {
                    logger.i(TAG_AA, "Re-auth success. Try to re-init.");
                    // The repost runs this handler again with a fresh request object (count 1) and
                    // the session ID that the re-auth just stored.
                    EventBus.getDefault().post(event);
                  }

                  @Override
                  public void onFailure(int errorCode, String errorMessage) {
                    logger.i(TAG_AA, "Re-auth failed. Notify original init callback onFailure");
                    if (event.getCallback() != null) {
                      event.getCallback().onFailure(errorCode, errorMessage);
                    }
                  }
                };

                EventBus.getDefault().post(new SessionExpiredEvent(reAuthCallback, false, false));

              } else {
                if (event.getCallback() != null) {
                  event.getCallback().onFailure(errorCode, errorMessage);
                }
              }
            }
          }
        };
        service.initSession(req.sessionId, (ResponseCallback<SessionInitResponse>) req.callback);
      } else {

        // Without a session, init waits for auth. If auth fails, this callback drops the failure,
        // so the event's own callback is never called.
        ResponseCallback<PlayerDataResponse> sessionExpiredCallback = new ResponseCallback<PlayerDataResponse>() {
          @Override
          public void onResponse(PlayerDataResponse response) {
            EventBus.getDefault().post(event);
          }

          @Override
          public void onFailure(int errorCode, String errorMessage) {
          }
        };

        EventBus.getDefault().post(new SessionExpiredEvent(sessionExpiredCallback, false, false));
      }
    }


    /**
     * Stops the step timer and shows a non-cancelable dialog whose button ends the process. The
     * event flag picks the foreground-activity dialog or the main-activity dialog.
     */
    @Subscribe
    public void onTimeOver(TimeOverEvent event) {
      AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("ANTIADDICTION", new HashMap<String, Object>() {{
        put("state", "timeout");
      }}));
      logger.i(TAG_AA, "AntiAddiction manager default event listener says: your time is up");
      // Stopping the timer first keeps further steps from posting more TimeOverEvents while the
      // dialog is up.
      if (timer != null) {
        timer.cancel();
        timer.purge();
        timer = null;
      }

      // The foreground flag selects the time-of-day prompt. Otherwise the daily time prompt is
      // shown in the main activity and the player is logged out before exit.
      if (event.isUseForegroundActivity()) {
        showThouShallNotPlayNowDialog();
      } else {
        MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
          @Override
          public void execute(final Activity act) {
            act.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                logger.i(TAG_AA, "Going to display timeover dialog");

                // Posting through a main-looper Handler makes the logout run after the click
                // handler returns and the dismiss has been processed.
                final Handler handler = new Handler(Looper.getMainLooper());

                // Closes every activity in the task, tells the service the player went offline,
                // and exits the process whether or not that call succeeds.
                final Runnable logoutRunnable = new Runnable() {
                  @Override
                  public void run() {
                    act.finishAffinity();
                    service.goOffline(sessionId, new ResponseCallback<GoOfflineResult>() {
                      @Override
                      public void onResponse(GoOfflineResult response) {
                        logger.i(TAG_AA, "Logout successful");
                        System.exit(0);
                      }

                      @Override
                      public void onFailure(int errorCode, String errorMessage) {
                        logger.e(TAG_AA, "Failed to do logout: " + errorCode + " " + errorMessage);
                        System.exit(0);
                      }
                    });
                  }
                };

                String title;
                String body;
                String button;
                // Looked up at display time, so prompts from the server win when they have
                // arrived. The literal strings below are used only when the lookup returns null.
                final DialogData dialogData = getDialogData(DialogDataId.DAILY_GAME_TIME_DEPLETION_PROMPT);
                if (dialogData != null) {
                  title = dialogData.getTitle();
                  body = dialogData.getBody();
                  button = dialogData.getButton();
                } else {
                  title = "温馨提示";
                  button = "确定";
                  body = "您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，未满18周岁的用户，可在每周五、六、日或法定节假日的20:00~21:00进入游戏进行游玩";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setMessage(body);
                builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    logger.i(TAG_MY, "Timeover dialog will now close this activity.");
                    dialog.dismiss();
                    handler.post(logoutRunnable);
                  }
                });
                builder.show();
              }
            });
          }
        });
      }

    }


    /**
     * Authenticates the player. On success it stores user data and the session ID, reconciles the
     * local purchase total with the server balance, and answers the event's callback. Failures are
     * routed by code to time-over, a retry dialog, the callback, or a log line.
     */
    @Subscribe
    public void onSessionExpired(final SessionExpiredEvent event) {

      AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("ANTIADDICTION", new HashMap<String, Object>() {{
        put("state", "init-talrator-session");
      }}));
      logger.i(TAG_AA, "onSessionExpired event triggered");
      authenticateSession(new ResponseCallback<PlayerDataResponse>() {
        @Override
        public void onResponse(PlayerDataResponse response) {
          logger.i(TAG_AA, "Server session auth successful");
          // setUserData must run before the balance check below, because getRemainingBalanceInFens
          // depends on the age set here. It may also post a StateChangedEvent that shows the info
          // dialog.
          setUserData(new UserData(response.getAge(), response.getTalratorPlayerId()));

          logger.i(TAG_AA, "Old sessionID: " + sessionId);
          sessionId = response.getTalratorSessionId();
          logger.i(TAG_AA, "New sessionID: " + sessionId);

          PlayerDataResponse.Restrictions restrs = response.getRestrictions();
          if (restrs != null) {
            // Runs only when the server's balance is below the locally computed remaining balance;
            // the local counter is reset and then set to the amount that leaves the server's
            // balance remaining, and the timestamp makes the new value count for the current month.
            if (restrs.getBalance() < getRemainingBalanceInFens()) {
              logger.i(TAG_AA, "Balance from server lower than local balance, going to update local data");
              final String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();

              // Example for age 12: local purchases of 5000 leave 15000. A server balance of 12000
              // is lower, so the reset makes the remaining amount 20000, and 20000 - 12000 = 8000
              // is stored. The remaining amount then equals the server's 12000.
              resetMonthlyPurchaseLimit();
              SharedPreferences.Editor editor = getPrefs().edit();
              editor.putInt(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT + playerId, getRemainingBalanceInFens() - restrs.getBalance());
              editor.putLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP + playerId, getCurrentTimeInMillis());
              editor.apply();
            }
          }

          if (event.getCallback() != null) {
            logger.i(TAG_AA, "Calling onResponse callback method");
            // The RID and name set on the event by doRidCheck go back to the callback along with
            // the fresh player data.
            response.setRID(event.getRID());
            response.setName(event.getName());
            event.getCallback().onResponse(response);
          }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
          logger.i(TAG_AA, "Session auth callback received onFailure: " + errorCode + ", " + errorMessage);

          // For adults, every auth error is dropped and the event's callback is not called.
          if (isAdult()) {
            logger.i(TAG_AA, "Player is adult - ignoring all auth errors");
            return;
          }

          // -3: offline mode
          if (errorCode == -3) {
            logger.i(TAG_AA, "Old sessionID: " + sessionId);
            // "-1" keeps the session ID non-null, so onInitGovSession does not loop back to auth.
            // The synthetic response carries the current age, -1 when unknown, and this path
            // requires the event to have a callback.
            sessionId = "-1";
            logger.i(TAG_AA, "New sessionID: " + sessionId);
            event.getCallback().onResponse(new PlayerDataResponse("-1", "-1", getUserAge(), null, 0));
            return;
          }
          if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
            int errorNum = -1;
            try {
              errorNum = new JSONObject(errorMessage).getInt("error_num");
            } catch (JSONException e) {
              e.printStackTrace();
            }

            logger.i(TAG_AA, "Detailed error number is " + errorNum);


            // Codes 45 and 42 end play. The event's foreground flag decides which time-over dialog
            // appears.
            if (errorNum == 45 || errorNum == 42) {
              EventBus.getDefault().post(new TimeOverEvent(event.isUseForegroundActivity()));

            } else {
              // The rest of the 403s are handled like other failures: a retry dialog when the
              // event asks for one, otherwise the callback, otherwise just a log line.
              if (event.isShowRetryDialog()) {
                logger.i(TAG_AA, "Going to show retry dialog after 403");
                showAuthRetryDialog(event);
              } else if (event.getCallback() != null) {
                logger.i(TAG_AA, "Calling event onFailure callback method");
                event.getCallback().onFailure(errorCode, errorMessage);
              } else {
                logger.w(TAG_AA, "No callback to handle received auth failure: " + errorCode + ", " + errorMessage);
              }
            }

          } else {
            if (event.isShowRetryDialog()) {
              logger.i(TAG_AA, "Going to show retry dialog");
              showAuthRetryDialog(event);
            } else if (event.getCallback() != null) {
              logger.i(TAG_AA, "Calling event onFailure callback method");
              event.getCallback().onFailure(errorCode, errorMessage);
            } else {
              logger.w(TAG_AA, "No callback to handle received auth failure: " + errorCode + ", " + errorMessage);
            }
          }
        }
      });
    }


    /**
     * Wraps the pending callback in a SessionExpiredEvent with both flags set to true and shows
     * the ID check dialog on the UI thread. A foreground activity must exist when this runs.
     */
    @Subscribe
    public void onRIDCheckNeeded(RIDCheckNeededEvent event) {
      final SessionExpiredEvent sessionExpiredEvent = new SessionExpiredEvent(event.getCallback(), true, true);


      final Activity act = ForegroundActivityExecutor.INSTANCE.getActivity();
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new IDCheckDialog(ForegroundActivityExecutor.INSTANCE.getActivity(), sessionExpiredEvent, event.getName(), event.getRID()).show();
        }
      });
    }


    /**
     * Shows the restrictions info dialog in the main activity whenever setUserData reports a newly
     * identified player.
     */
    @Subscribe
    public void onStateChanged(StateChangedEvent event) {
      logger.i(TAG_AA, "State changed");


      MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
        @Override
        public void execute(Activity activity) {
          showRestrictionsInfoDialog(activity);
        }
      });
    }


    /**
     * Only the configured main activity starts the gov session. Success and failure both restart
     * the step timer, so local time checks run even if init failed. The first StepEvent comes
     * after 1 s and then every refreshRate ms.
     */
    @Override
    public void onActivityCreated(@NonNull final Activity activity, Bundle bundle) {
      if (enabled) {
        if (isMainActivity(activity)) {
          EventBus.getDefault().post(new InitGovSessionEvent(new ResponseCallback<SessionInitResponse>() {
            @Override
            public void onResponse(SessionInitResponse response) {
              if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
              }
              timer = new Timer();
              timer.scheduleAtFixedRate(createTimerTask(), 1000, refreshRate);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
              logger.w(TAG_AA, "Failed to init gov session. " + errorCode + " " + errorMessage);
              if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
              }
              timer = new Timer();
              timer.scheduleAtFixedRate(createTimerTask(), 1000, refreshRate);
            }
          }));
        }
      }
    }

    /**
     * Each schedule gets a new task, because a java.util.TimerTask can be scheduled only once. The
     * enabled check at each tick keeps a timer that outlives disable() from posting steps.
     */
    private TimerTask createTimerTask() {
      return new TimerTask() {
        @Override
        public void run() {
          if (enabled) {
            EventBus.getDefault().post(new StepEvent());
          }
        }
      };
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    /**
     * Restarts only when no timer exists, so a timer already started by onActivityCreated is not
     * doubled.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
      if (enabled) {
        if (isMainActivity(activity)) {
          if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(createTimerTask(), 1000, refreshRate);
          }
        }
      }
    }

    /**
     * Stopping the timer on pause means time checks and session refreshes run only while the main
     * activity is in the foreground.
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
      if (enabled) {
        if (isMainActivity(activity)) {
          if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
          }
        }
      }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    /**
     * Tells the server the player went offline using the current session ID, then stops the timer.
     */
    @Override
    public void onActivityDestroyed(@NonNull final Activity activity) {
      if (enabled) {
        if (isMainActivity(activity)) {
          goOffline();
          if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
          }
        }
      }
    }


    /**
     * Stores the player's data and posts StateChangedEvent only for a known age with a new player.
     * For example, a re-auth of the same player with the same ID posts nothing, so the info dialog
     * is not shown again. An age of -1 is stored without posting; when the manager is disabled,
     * nothing is stored.
     */
    public void setUserData(UserData userData) {
      if (enabled) {
        if (userData.getAge() > -1) {
          // The new data's player ID must be non-null here, because equals is called on it.
          if (this.userData == null || !userData.getTalraTorGovSesPlayerID().equals(this.userData.getTalraTorGovSesPlayerID())) {
            EventBus.getDefault().post(new StateChangedEvent());
          }
        }
        this.userData = userData;
      }
    }

    /**
     * Fire-and-forget: the result is only logged, and the session ID is left unchanged.
     */
    public void goOffline() {
      if (enabled) {
        service.goOffline(sessionId, new ResponseCallback<GoOfflineResult>() {
          @Override
          public void onResponse(GoOfflineResult response) {
            logger.i(TAG_AA, "Go offline successful");
          }

          @Override
          public void onFailure(int errorCode, String errorMessage) {
            logger.e(TAG_AA, "Failed to go offline: " + errorCode + " " + errorMessage);
          }
        });
      }
    }


    /**
     * Shows the identification-completed prompt for identified minors. It does nothing when the
     * user data is missing or the player is an adult.
     */
    private void showRestrictionsInfoDialog(final Activity act) {
      if (userData == null || isAdult()) {
        return;
      }


      final Runnable showInfoRunnable = new Runnable() {
        @Override
        public void run() {
          // In both built-in prompt sets this ID exists only among the age-specific entries, so a
          // match needs the player's age bit in a mask, which covers ages 0 to 17.
          final DialogData dialogData = getDialogData(DialogDataId.PLAYER_IDENTIFICATION_COMPLETED_PROMPT);
          if (dialogData != null) {
            isInfoDialogVisible = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setCancelable(false);
            builder.setTitle(dialogData.getTitle());
            builder.setMessage(dialogData.getBody());
            builder.setPositiveButton(dialogData.getButton(), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                isInfoDialogVisible = false;
                dialog.dismiss();
              }
            });
            builder.show();
          } else {
            isInfoDialogVisible = false;
            logger.e(TAG_AA, "Failed to show identification complete prompt, dialog data was not found!");
          }
        }
      };

      // Skipped while a copy is already shown; only the button clears the flag.
      if (!isInfoDialogVisible) {
        act.runOnUiThread(showInfoRunnable);
      }

    }

    /**
     * Uses the current foreground activity and the time-of-day prompt, which sits in the defaults
     * list. The button closes every activity and ends the process.
     */
    private void showThouShallNotPlayNowDialog() {

      final Activity act = ForegroundActivityExecutor.INSTANCE.getActivity();
      final DialogData dialogData = getDialogData(DialogDataId.TIME_OF_DAY_CONSTRAINT_PROMPT);
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new AlertDialog.Builder(act)
              .setCancelable(false)
              .setTitle(dialogData.getTitle())
              .setMessage(dialogData.getBody())
              .setPositiveButton(dialogData.getButton(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  act.finishAffinity();
                  System.exit(0);
                }
              }).show();
        }
      });
    }


    /**
     * Per-request state for retries. count is the attempt number, starting at 1. The callback is
     * kept here so a retry can resend the same object and its closure sees the bumped count.
     */
    private static class AaRequestBase {
      public int count = 0;
      public String sessionId = "";
      public ResponseCallback<?> callback = null;
    }

    private static class AaRequestHandlerAuthenticateSession extends AaRequestBase {
      public SessionAuth param;
    }


    /**
     * Adds the event payload, so the send-event retry resends the exact same Event.
     */
    private static class AaRequestHandlerSendEvent extends AaRequestBase {
      public Event param;

    }

    /**
     * Adds the name and ID request, so the RID retry resends the same values.
     */
    private static class AaRequestHandlerRequestRidCheck extends AaRequestBase {
      public RidCheckRequest param;
    }

    /**
     * onResult is called on success, on 401, when the identity is already known, and when the
     * manager is disabled. onError gets the entered rid and name on a parse failure or an
     * unhandled error code.
     */
    public interface RidCheckDialogCallback {
      void onResult();

      void onError(String rid, String name);
    }

    /**
     * Sends the entered name and ID to the server with one retry on HTTP 500. Each outcome either
     * answers the event's callback, reposts the event to re-authenticate, ends play, or reports an
     * error to the dialog.
     */
    public void doRidCheck(final String rid, final String name, final RidCheckDialogCallback dialogCallback, final SessionExpiredEvent event) {
      // The event's callback is the caller's pending player-data callback. When the manager is
      // disabled, it receives onFailure(-1, ...).
      ResponseCallback<PlayerDataResponse> callback = event.getCallback();
      if (enabled) {

        logger.i(TAG_AA, "Rid Check requested");
        AaRequestHandlerRequestRidCheck req = new AaRequestHandlerRequestRidCheck();
        req.count = 1;
        // The session ID is captured once here, so a retry uses the same ID even if auth replaces
        // it meanwhile.
        req.sessionId = sessionId;
        req.param = new RidCheckRequest(name, rid);
        req.callback = new ResponseCallback<PlayerDataResponse>() {
          @Override
          public void onResponse(final PlayerDataResponse response) {
            logger.i(TAG_AA, "RidCheck response: " + response.toString());

            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("RID", new HashMap<String, Object>() {{
              put("state", "success");
            }}));

            // The dialog is told to finish before the player data goes to the pending callback.
            dialogCallback.onResult();
            callback.onResponse(response);
          }

          @Override
          public void onFailure(int errCode, String errMsg) {
            logger.e(TAG_AA, "RidCheck failed: " + errCode + " " + errMsg);
            boolean shouldRetry = errCode == HttpURLConnection.HTTP_INTERNAL_ERROR && req.count < CFG_MAX_RID_CHECK_REQ_RETRY_COUNT;
            if (shouldRetry) {
              req.count++;
              service.requestRidCheck(req.sessionId, req.param, (ResponseCallback<PlayerDataResponse>) req.callback);
              return;
            }

            switch (errCode) {
              // On 401, the RID and name are stored on the event and the event is reposted.
              // onSessionExpired then re-authenticates and copies both values onto the response it
              // passes to the callback.
              case HttpURLConnection.HTTP_UNAUTHORIZED: {
                logger.i(TAG_AA, "/identity returned 401");

                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("RID", new HashMap<String, Object>() {{
                  put("state", "failure");
                  put("reason", "error=" + errCode + " " + errMsg);
                }}));

                dialogCallback.onResult();
                event.setRID(rid);
                event.setName(name);
                EventBus.getDefault().post(event);
                break;
              }


              case HttpURLConnection.HTTP_FORBIDDEN: {
                logger.i(TAG_AA, "/identity returned 403");

                try {
                  JSONObject errObj = new JSONObject(errMsg);
                  final int subErrCode = errObj.getInt("error_num");
                  // error_num 60 reposts the event for a fresh auth, without storing the RID on
                  // it.
                  if (subErrCode == 60) {
                    logger.i(TAG_AA, "/identity returned 403 & 60 --> Already identified");
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("RID", new HashMap<String, Object>() {{
                      put("state", "rid-already-identified");
                    }}));
                    dialogCallback.onResult();
                    EventBus.getDefault().post(event);
                  } else {
                    // Any other 403 sub-code ends play through the foreground-activity dialog; the
                    // dialog callback is not told.
                    EventBus.getDefault().post(new TimeOverEvent(true));
                  }

                } catch (JSONException e) {
                  e.printStackTrace();

                  AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("RID", new HashMap<String, Object>() {{
                    put("state", "failure");
                    put("reason", "unknown");
                  }}));

                  dialogCallback.onError(rid, name);
                }
                break;
              }
              default: {
                logger.i(TAG_AA, "/identity returned error code: " + errCode + ". Error Message: " + errMsg);

                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("RID", new HashMap<String, Object>() {{
                  put("state", "failure");
                  put("reason", "error=" + errCode + " " + errMsg);
                }}));

                dialogCallback.onError(rid, name);
                break;
              }
            }
          }
        };

        service.requestRidCheck(req.sessionId, req.param, (ResponseCallback<PlayerDataResponse>) req.callback);
      } else {
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("RID", new HashMap<String, Object>() {{
          put("state", "failure");
          put("reason", "disabled");
        }}));

        dialogCallback.onResult();
        callback.onFailure(-1, "AntiAddiction system disabled");
      }
    }


    /**
     * Returns -1 until user data is set, which every age tier below treats as under 8.
     */
    private int getUserAge() {
      if (userData == null) {
        return -1;
      } else {
        return userData.getAge();
      }
    }

    /**
     * Uses a fixed 18, independent of the configurable limit read by getAgeLimit.
     */
    private boolean isAdult() {
      return getUserAge() >= 18;
    }


    /**
     * Returns this player's stored total for the current month, resetting it first when the saved
     * timestamp belongs to another month. A missing timestamp defaults to now, so it counts as the
     * same month.
     */
    private int getUserMonthlyPurchaseAmount() {
      if (!enabled) {
        return 0;
      }

      String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
      SharedPreferences prefs = getPrefs();

      long savedTimeMs = prefs.getLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP + playerId, getCurrentTimeInMillis());
      if (!TimeUtils.isSameMonth(savedTimeMs, getCurrentTimeInMillis())) {
        // After the reset, the getInt below sees 0, because SharedPreferences.apply updates the
        // in-memory values at once.
        resetMonthlyPurchaseLimit();
      }
      return prefs.getInt(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT + playerId, 0);
    }


    /**
     * Adds the amount to the player's local monthly total first and then reports an IAP event to
     * the server. The local total is kept whatever the server answers.
     */
    public void registerPurchase(final int fens, String iapName, String iapId, String iapDesc) {

      if (enabled) {
        logger.i(TAG_AA, "Adding " + fens + " fens to player's monthly purchases.");


        String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        // Reads the stored total directly, without the month check in
        // getUserMonthlyPurchaseAmount, then stamps the current time.
        int currentPurchases = prefs.getInt(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT + playerId, 0);
        editor.putInt(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT + playerId, currentPurchases + fens);
        editor.putLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP + playerId, getCurrentTimeInMillis());
        editor.apply();

        logger.i(TAG_AA, "Locally stored player's total monthly purchases in fens: " + (currentPurchases + fens));


        try {
          final JSONObject json = new JSONObject()
              .put("amount", fens)
              .put("iap_name", iapName)
              .put("iap_id", iapId)
              .put("iap_desc", iapDesc);


          AaRequestHandlerSendEvent req = new AaRequestHandlerSendEvent();
          req.count = 1;
          req.sessionId = getSessionId();
          // The event time is the China server time at the moment of sending.
          req.param = new Event(Event.EventType.IAP, getCurrentTimeInMillis(), json);
          req.callback = new ResponseCallback<Event>() {
            @Override
            public void onResponse(Event response) {
              logger.i(TAG_AA, "Event sent successfully");
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
              logger.e(TAG_AA, "Sending Event failed: " + errCode + " " + errMsg);
              // One resend on HTTP 500; a 422 is only logged, and -3 needs no resend.
              boolean shouldRetry = errCode == HttpURLConnection.HTTP_INTERNAL_ERROR && req.count < CFG_MAX_SEND_EVENT_RETRY_COUNT;
              if (shouldRetry) {
                req.count++;
                service.sendEvent(req.sessionId, req.param, (ResponseCallback<Event>) req.callback);
                return;
              }
              // -3: offline mode
              if (errCode == -3) {
                logger.i(TAG_AA, "Offline mode. No need to retry sending event.");
              } else if (errCode == 422) {
                logger.w(TAG_AA, "Server was unable to process entity! (422 from /event)");
              } else {

                // Any other failure re-authenticates and resends once with the new session ID and
                // a fresh timestamp, using the same JSON payload. Failures after that are only
                // logged.
                ResponseCallback<PlayerDataResponse> reRegisterCallback = new ResponseCallback<PlayerDataResponse>() {
                  @Override
                  public void onResponse(PlayerDataResponse authResponse) {
                    service.sendEvent(getSessionId(), new Event(Event.EventType.IAP, getCurrentTimeInMillis(), json), new ResponseCallback<Event>() {
                      @Override
                      public void onResponse(Event response) {
                        logger.w(TAG_AA, "Event sent successfully after re-auth.");
                      }

                      @Override
                      public void onFailure(int errorCode, String errorMessage) {
                        logger.w(TAG_AA, "Failed to register Event after re-auth.");
                      }
                    });
                  }

                  @Override
                  public void onFailure(int errorCode, String errorMessage) {
                    logger.w(TAG_AA, "Failed to re-auth after 401 from /event");
                  }
                };

                EventBus.getDefault().post(new SessionExpiredEvent(reRegisterCallback, false, false));
              }
            }
          };
          service.sendEvent(req.sessionId, req.param, (ResponseCallback<Event>) req.callback);
        } catch (JSONException ex) {
          logger.e(TAG_AA, "Failed to send iap event: " + ex);
        }
      }
    }


    /**
     * Returns the purchase headroom by age tier. Adults and a disabled manager get
     * Integer.MAX_VALUE, and under 8 (including unknown age) gets 0. For example, age 12 with
     * 15000 spent gets 20000 - 15000 = 5000, and age 17 with nothing spent gets 40000. The result
     * can be negative when the stored total exceeds the cap.
     */
    public int getRemainingBalanceInFens() {
      logger.i(TAG_AA, "Asked for remaining purchase balance from AA system.");
      if (!enabled) {
        logger.i(TAG_AA, "AA system is disabled. Remaining balance is: " + Integer.MAX_VALUE);
        return Integer.MAX_VALUE;
      }

      if (isAdult()) {
        logger.i(TAG_AA, "Player is adult. Remaining balance is: " + Integer.MAX_VALUE);
        return Integer.MAX_VALUE;
      } else if (getUserAge() < 8) {
        logger.i(TAG_AA, "Player is under 8 and remaining balance is 0");
        return 0;
      } else if (getUserAge() < 16) {
        logger.i(TAG_AA, "Player is under 17 and remaining balance is " + (CFG_LIMIT_MONTHLY_PURCHASE_AMOUNT_UNDER_16 - getUserMonthlyPurchaseAmount()));
        return (CFG_LIMIT_MONTHLY_PURCHASE_AMOUNT_UNDER_16 - getUserMonthlyPurchaseAmount());
      } else if (getUserAge() < 18) {
        logger.i(TAG_AA, "Player is under 18 and remaining balance is " + (CFG_LIMIT_MONTHLY_PURCHASE_AMOUNT_UNDER_18 - getUserMonthlyPurchaseAmount()));
        return (CFG_LIMIT_MONTHLY_PURCHASE_AMOUNT_UNDER_18 - getUserMonthlyPurchaseAmount());
      } else {
        logger.i(TAG_AA, "Player is adult. Remaining balance is: " + Integer.MAX_VALUE);
        return Integer.MAX_VALUE;
      }
    }


    /**
     * Returns the per-purchase cap by age tier. For example, age 10 gets 5000, age 16 gets 10000,
     * and unknown age gets 0; adults and a disabled manager get Integer.MAX_VALUE.
     */
    public int getUserMaxSinglePaymentAmountInFens() {
      logger.i(TAG_AA, "Asked for max single purchase limit from AA system.");
      if (!enabled) {
        logger.i(TAG_AA, "AA system is disabled. Max single purchase is: " + Integer.MAX_VALUE);
        return Integer.MAX_VALUE;
      }

      if (isAdult()) {
        logger.i(TAG_AA, "Player is adult. Max single purchase is: " + Integer.MAX_VALUE);
        return Integer.MAX_VALUE;
      } else if (getUserAge() < 8) {
        logger.i(TAG_AA, "Player is under 8. Max single purchase is 0 fens");
        return 0;
      } else if (getUserAge() < 16) {
        logger.i(TAG_AA, "Player is under 16. Max single purchase is " + CFG_SINGLE_PURCHASE_AMOUNT_UNDER_16 + " fens");
        return CFG_SINGLE_PURCHASE_AMOUNT_UNDER_16;
      } else if (getUserAge() < 18) {
        logger.i(TAG_AA, "Player is under 18. Max single purchase is " + CFG_SINGLE_PURCHASE_AMOUNT_UNDER_18 + " fens");
        return CFG_SINGLE_PURCHASE_AMOUNT_UNDER_18;
      }
      logger.i(TAG_AA, "Player is adult. Max single purchase is: " + Integer.MAX_VALUE);
      return Integer.MAX_VALUE;
    }


    /**
     * Exact match between the activity's canonical class name and the configured main activity
     * name; subclasses or other activities never match.
     */
    private boolean isMainActivity(Activity activity) {
      return activity.getClass().getCanonicalName().equals(Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), Config.MAIN_ACTIVITY.defValue() + ""));
    }

    private String getSessionId() {
      return sessionId;
    }


    /**
     * Runs on each timer tick. It checks the local time window first, then refreshes the server
     * session and recovers from refresh errors by re-authenticating or re-initialising.
     */
    @Subscribe
    public void onStep(StepEvent event) {
      logger.i(TAG_AA, "Step executed");

      // When play is outside the allowed window, time-over is posted and the refresh is skipped.
      if (!isPlayingAllowed()) {
        EventBus.getDefault().post(new TimeOverEvent());
        return;
      }

      service.refreshSession(sessionId, new ResponseCallback<SessionRefreshResponse>() {
        @Override
        public void onResponse(SessionRefreshResponse response) {
          logger.i(TAG_AA, "All is wonderfully great and good with SessionRefresh.");
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
          logger.w(TAG_AA, "SessionRefresh failed: " + errorCode + " " + errorMessage);
          switch (errorCode) {
            // offline mode
            case -3: {
              logger.i(TAG_AA, "SessionRefresh is working locally.");
              break;
            }

            // On 401 or 503, a re-auth runs first and then init is posted without a callback, so
            // no timer restart happens there.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_UNAVAILABLE: {
              logger.i(TAG_AA, "SessionRefresh onFailure is going to re-auth.");
              ResponseCallback<PlayerDataResponse> callback = new ResponseCallback<PlayerDataResponse>() {
                @Override
                public void onResponse(PlayerDataResponse response) {
                  logger.i(TAG_AA, "SessionRefresh onFailure --> auht onSuccess is going to re-init gov session.");
                  EventBus.getDefault().post(new InitGovSessionEvent());
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                  logger.i(TAG_AA, "SessionRefresh onFailure --> auth onFailure. Now what?");
                }
              };

              EventBus.getDefault().post(new SessionExpiredEvent(callback, false, false));
              break;
            }

            // On 403, the session is re-initialised directly with the current session ID; codes
            // not listed here are only logged.
            case HttpURLConnection.HTTP_FORBIDDEN: {
              logger.i(TAG_AA, "SessionRefresh onFailure is going to re-init gov session.");
              EventBus.getDefault().post(new InitGovSessionEvent());
              break;
            }
          }
        }
      });
    }

    /**
     * Local play-time rule: adults may always play, minors only in hour 20 on Friday, Saturday,
     * Sunday or a holiday, using China time from ServerTime.
     */
    private boolean isPlayingAllowed() {
      logger.i(TAG_AA, "Local check if playing is allowed");
      if (isAdult()) {
        logger.i(TAG_AA, "Local check: Player is adult and can play");
        return true;
      }

      Calendar cal = ServerTime.getCalendarChina();
      final int dow = cal.get(Calendar.DAY_OF_WEEK);
      final int hod = cal.get(Calendar.HOUR_OF_DAY);

      logger.i(TAG_AA, "Local check: Day of week is " + dow);
      logger.i(TAG_AA, "Local check: Is holiday? " + holiday);
      logger.i(TAG_AA, "Local check: What time is it? " + hod + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));

      // For example, Saturday 20:30 allows play, Saturday 21:00 does not, and Wednesday 20:10
      // allows play only when the holiday flag is set.
      final boolean canPlay = hod == 20 && (holiday || dow == Calendar.FRIDAY || dow == Calendar.SATURDAY || dow == Calendar.SUNDAY);
      if (canPlay) {
        logger.i(TAG_AA, "Local check: Minor is allowed to play. Dow: " + dow + ", Holiday? " + holiday + ", hod: " + hod);
      }

      return canPlay;
    }

    /**
     * Sets this player's monthly total to 0 and stamps the current time, so the new zero counts
     * for the current month.
     */
    private void resetMonthlyPurchaseLimit() {
      if (enabled) {
        logger.i(TAG_AA, "Resetting monthly purchase limit");
        String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP + playerId, getCurrentTimeInMillis());
        editor.putInt(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT + playerId, 0);
        editor.apply();
      }
    }


    /**
     * All purchase timestamps and event times come from ServerTime's China clock, which server
     * responses set.
     */
    private long getCurrentTimeInMillis() {
      logger.i(TAG_AA, "Current Time requested, returning " + ServerTime.getChinaTime());
      return ServerTime.getChinaTime();
    }

    /**
     * Every key in this class lives in this one private file.
     */
    private SharedPreferences getPrefs() {
      return appContext.getSharedPreferences(PREFS_NAME_PREFIX + "data", Context.MODE_PRIVATE);
    }

    /**
     * Searches four lists in order: server age-specific, built-in age-specific, server defaults,
     * built-in defaults. Age-specific entries match only when their mask has bit 1 << age set.
     * Returns null when no list has the ID for this age.
     */
    @Nullable
    public DialogData getDialogData(DialogDataId id) {
      logger.i(TAG_AA, "Dialog data requested with id " + id.getId());
      final AntiAddictionSettings.Prompts defaultPrompts = defaultSettings.getPrompts();
      final AntiAddictionSettings.Prompts overriddenPrompts;
      if (overriddenSettings != null) {
        overriddenPrompts = overriddenSettings.getPrompts();
      } else {
        logger.w(TAG_AA, "No prompts loaded from server, using defaults");
        overriddenPrompts = null;
      }

      // check if prompt can be shown based on users age

      if (overriddenPrompts != null) {
        for (AntiAddictionSettings.Prompts.Prompt prompt : overriddenPrompts.getAgeSpecific()) {
          if (prompt.getId().equals(id.getId())) {
            // For example, age 12 gives 1 << 12 = 4096, and mask 65280 covers bits 8 to 15, so the
            // second entry of each ID matches. Age 17 gives 131072, which falls within 196608
            // (bits 16 and 17). Age 18 matches no mask and falls through to the defaults.
            if ((prompt.getMask() & (1 << getUserAge())) != 0) {
              logger.i(TAG_AA, "Returning dialog data " + prompt);
              return new DialogData(prompt.getTitle(), prompt.getButton(), prompt.getBody());
            }
          }
        }
      }

      for (AntiAddictionSettings.Prompts.Prompt prompt : defaultPrompts.getAgeSpecific()) {
        if (prompt.getId().equals(id.getId())) {
          if ((prompt.getMask() & (1 << getUserAge())) != 0) {
            logger.i(TAG_AA, "Returning dialog data " + prompt);
            return new DialogData(prompt.getTitle(), prompt.getButton(), prompt.getBody());
          }
        }
      }


      // either no age specific prompts were found, or it was not meant for the player's age group

      if (overriddenPrompts != null) {
        // Defaults ignore the mask and match on ID alone.
        for (AntiAddictionSettings.Prompts.Prompt prompt : overriddenPrompts.getDefaults()) {
          if (prompt.getId().equals(id.getId())) {
            logger.i(TAG_AA, "Returning dialog data " + prompt);
            return new DialogData(prompt.getTitle(), prompt.getButton(), prompt.getBody());
          }
        }
      }

      for (AntiAddictionSettings.Prompts.Prompt prompt : defaultPrompts.getDefaults()) {
        if (prompt.getId().equals(id.getId())) {
          logger.i(TAG_AA, "Returning dialog data " + prompt);
          return new DialogData(prompt.getTitle(), prompt.getButton(), prompt.getBody());
        }
      }
      // Reached for IDs that exist only among the age-specific entries when the age fits no mask,
      // such as an adult asking for the identification prompt.
      logger.e(TAG_AA, "Dialog data for id " + id.getId() + " was not found! age=" + getUserAge());
      return null;
    }

    /**
     * Parses the embedded JSON. If parsing throws JSONException, it uses the hard-coded prompt
     * set, so defaultSettings is never left unset.
     */
    private AntiAddictionSettings getDefaultSettings() {
      try {
        return AntiAddictionSettingsParser.deserialize(new JSONObject(defaultSettingsJson));
      } catch (JSONException e) {
        e.printStackTrace();
        return getOriginalDefaultSettings();
      }
    }


    /**
     * Builds the same age-specific structure as the embedded JSON, with masks equal to 255, 65280
     * and 196608. The guest entries are built here but never read by getDialogData.
     */
    private AntiAddictionSettings getOriginalDefaultSettings() {

      final List<AntiAddictionSettings.Prompts.Prompt> ageSpecificPrompts = new ArrayList<>();
      // 0b11111111 sets bits 0 to 7, so this entry matches ages 0 to 7 in getDialogData.
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.MONTHLY_PURCHASE_LIMIT_EXCEEDED_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满8周岁，根据未成年人防沉迷规定，未满8周岁的用户将无法进行充值操作。", 0b11111111));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.MONTHLY_PURCHASE_LIMIT_EXCEEDED_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满16周岁，根据未成年人防沉迷规定，8周岁以上未满16周岁的用户，每月充值金额累计不得超过200元人民币。您已达限额。", 0b1111111100000000));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.MONTHLY_PURCHASE_LIMIT_EXCEEDED_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，16周岁以上未满18周岁的用户，每月充值金额累计不得超过400元人民币。您已达限额。", 0b110000000000000000));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.SINGLE_PURCHASE_LIMIT_EXCEEDED_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满8周岁，根据未成年人防沉迷规定，未满8周岁的用户无法进行充值操作。", 0b11111111));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.SINGLE_PURCHASE_LIMIT_EXCEEDED_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满16周岁，根据未成年人防沉迷规定，8周岁以上未满 16周岁的用户，单次充值金额不得超过50元人民币。", 0b1111111100000000));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.SINGLE_PURCHASE_LIMIT_EXCEEDED_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币。", 0b110000000000000000));

      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.STORE_ENTER_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满8周岁，根据未成年人防沉迷规定，未满8周岁的用户无法进行充值操作。", 0b11111111));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.STORE_ENTER_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满16周岁，根据未成年人防沉迷规定，8周岁以上未满16周岁的用户，单次充值金额不得超过50元人民币，每月充值金额累计不得超过200元人民币。", 0b1111111100000000));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.STORE_ENTER_PROMPT.getId(), "温馨提示", "确认", "您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币，每月充值金额累计不得超过400元人民币。", 0b110000000000000000));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.PLAYER_IDENTIFICATION_COMPLETED_PROMPT.getId(), "温馨提示", "确定", "系统识别到您的实名信息显示您尚未满8岁。根据国家相关规定，您将在每日22时至次日8时无法进行游戏，每日累积游戏时间不超过1.5小时，节假日（包括双休日）不超过3小时，且在游戏中不可充值。", 0b1111_1111));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.PLAYER_IDENTIFICATION_COMPLETED_PROMPT.getId(), "温馨提示", "确定", "系统识别到您的实名信息显示您尚未满16岁。根据国家相关规定，您将在每日22时至次日8时无法进行游戏，工作日累积游戏时间不超过1.5小时，节假日（包括双休日）不超过3小时，且在游戏中单次充值金额不得超过50元人民币，每月充值金额累积不超过200元人民币。", 0b1111_1111_0000_0000));
      ageSpecificPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.PLAYER_IDENTIFICATION_COMPLETED_PROMPT.getId(), "温馨提示", "确定", "系统识别到您的实名信息显示您尚未满18岁。根据国家相关规定，您将在每日22时至次日8时无法进行游戏，每日累积游戏时间不超过1.5小时，节假日（包括双休日）不超过3小时，且在游戏中单次充值金额不得超过100元人民币，每月充值金额累积不超过400元人民币。", 0b11_0000_0000_0000_0000));

      final List<AntiAddictionSettings.Prompts.Prompt> guestPrompts = new ArrayList<>();
      guestPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.GUEST_MODE_TIME_UP_PROMPT.getId(), "温馨提示", "确认", "根据国家规定，游客模式下15日内仅有60分钟游戏时间，请进行实名认证后获取更多游戏时间！", 0x0));
      guestPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.GUEST_MODE_PROMPT.getId(), "温馨提示", "确认", "目前为游客模式，在该模式下15日内，您将只有60分钟的游戏时间，并无法进行任何充值操作。请尽快完成实名认证哦~", 0x0));
      guestPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.GUEST_STORE_ENTER_PROMPT.getId(), "温馨提示", "确认", "根据国家规定，未实名用户无法进行充值，请先完成实名认证后再进行充值。", 0x0));

      final List<AntiAddictionSettings.Prompts.Prompt> defaultPrompts = new ArrayList<>();
      defaultPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.RID_CHECK_FAILS_PROMPT.getId(), "温馨提示", "确认", "实名认证失败。 请您确认您输入的信息是否正确。 请确认您连到网络。", 0x0));
      defaultPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.TIME_OF_DAY_CONSTRAINT_PROMPT.getId(), "温馨提示", "确定", "您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，未满18周岁的用户，每日22:00至次日8:00将无法进行游戏。", 0x0));
      defaultPrompts.add(new AntiAddictionSettings.Prompts.Prompt(DialogDataId.DAILY_GAME_TIME_DEPLETION_PROMPT.getId(), "温馨提示", "确定", "您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，未满18周岁的用户，每日游戏时间不得超过90分钟，节假日（包括双休日）每日游戏时间不得超过180分钟。超出时间无法进行游戏。", 0x0));

      final AntiAddictionSettings.Prompts prompts = new AntiAddictionSettings.Prompts(ageSpecificPrompts, guestPrompts, defaultPrompts);
      // A refresh rate of 60 seconds, the same value as the floor applied when settings are
      // loaded.
      final AntiAddictionSettings.Settings settings = new AntiAddictionSettings.Settings(60);
      return new AntiAddictionSettings(0L, prompts, settings, false, 0L);
    }

    /**
     * Restores the last server settings saved by requestSettings and applies their refresh rate,
     * with a floor of 60 s. For example, 90 becomes 90000 ms.
     */
    private void loadSettings() {
      final SharedPreferences prefs = getPrefs();
      if (prefs.contains("storedSettingsJson")) {
        try {
          overriddenSettings = AntiAddictionSettingsParser.deserialize(new JSONObject(prefs.getString("storedSettingsJson", "")));
          final int refreshRateSeconds = overriddenSettings.getSettings().getRefreshRate();
          if (refreshRateSeconds >= 60) {
            this.refreshRate = refreshRateSeconds * 1000;
          } else {
            logger.w(TAG_AA, "Stored refreshrate was too short, setting to minimum of 60s");
            this.refreshRate = 60000;
          }
        } catch (Exception ex) {
          logger.e(TAG_AA, "Failed to read stored settings JSON.");
        }
      }
    }

    /**
     * Parsed into defaultSettings by getDefaultSettings. Masks 255, 65280 and 196608 select ages 0
     * to 7, 8 to 15 and 16 to 17 through the 1 << age test. The guest list is parsed but never
     * searched by getDialogData.
     */
    private static final String defaultSettingsJson =
        "{\n" +
            "  \"settings\": {\n" +
            "    \"refresh_rate\": 60\n" +
            "  },\n" +
            "  \"modified_ts\": 1630936228,\n" +
            "  \"prompts\": {\n" +
            "    \"age_specific\": [\n" +
            "      {\n" +
            "        \"id\": \"MonthlyPurchaseLimitExceededPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满8周岁，根据未成年人防沉迷规定，未满8周岁的用户将无法进行充值操作。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 255\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"MonthlyPurchaseLimitExceededPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满16周岁，根据未成年人防沉迷规定，8周岁以上未满16周岁的用户，每月充值金额累计不得超过200元人民币。您已达限额。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 65280\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"MonthlyPurchaseLimitExceededPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，16周岁以上未满18周岁的用户，每月充值金额累计不得超过400元人民币。您已达限额。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 196608\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"SinglePurchaseLimitExceededPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满8周岁，根据未成年人防沉迷规定，未满8周岁的用户无法进行充值操作。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 255\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"SinglePurchaseLimitExceededPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满16周岁，根据未成年人防沉迷规定，8周岁以上未满 16周岁的用户，单次充值金额不得超过50元人民币。 \",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 65280\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"SinglePurchaseLimitExceededPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 196608\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"StoreEnterPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满8周岁，根据未成年人防沉迷规定，未满8周岁的用户无法进行充值操作。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 255\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"StoreEnterPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满16周岁，根据未成年人防沉迷规定，8周岁以上未满16周岁的用户，单次充值金额不得超过50元人民币，每月充值金额累计不得超过200元人民币。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 65280\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"StoreEnterPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币，每月充值金额累计不得超过400元人民币。\",\n" +
            "        \"button\": \"确认\",\n" +
            "        \"mask\": 196608\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"PlayerIdentificationCompletedPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"系统识别到您的实名信息显示您尚未满8岁。根据国家相关规定，您只可在每周五、六、日或法定节假日的20:00~21:00进入游戏进行游玩，且在游戏中不可充值。\",\n" +
            "        \"button\": \"确定\",\n" +
            "        \"mask\": 255\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"PlayerIdentificationCompletedPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"系统识别到您的实名信息显示您尚未满16岁。根据国家相关规定，您只可在每周五、六、日或法定节假日的20:00~21:00进入游戏进行游玩，且在游戏中单次充值金额不得超过50元人民币，每月充值金额累积不超过200元人民币。其他时间不可进入游戏且充值。\",\n" +
            "        \"button\": \"确定\",\n" +
            "        \"mask\": 65280\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"PlayerIdentificationCompletedPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"系统识别到您的实名信息显示您尚未满18岁。根据国家相关规定，您只可在每周五、六、日或法定节假日的20:00~21:00进入游戏进行游玩，且在游戏中单次充值金额不得超过100元人民币，每月充值金额累积不超过400元人民币。其他时间不可进入游戏且充值。\",\n" +
            "        \"button\": \"确定\",\n" +
            "        \"mask\": 196608\n" +
            "      }\n" +
            "    ],\n" +
            "    \"guest\": [\n" +
            "      {\n" +
            "        \"id\": \"GuestModeTimeUpPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"根据国家规定，游戏不支持游客模式进行游戏，请完成实名后进行游戏！\",\n" +
            "        \"button\": \"确认\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"GuestModePrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"根据国家规定，游戏不支持游客模式进行游戏，请完成实名后进行游戏！\",\n" +
            "        \"button\": \"确认\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"GuestStoreEnterPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"根据国家规定，游戏不支持游客模式进行游戏，请完成实名后进行游戏！\",\n" +
            "        \"button\": \"确认\"\n" +
            "      }\n" +
            "    ],\n" +
            "    \"default\": [\n" +
            "      {\n" +
            "        \"id\": \"RidCheckFailsPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"实名认证失败。 请您确认您输入的信息是否正确。 请确认您连到网络。\",\n" +
            "        \"button\": \"确认\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"TimeOfDayConstraintPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，您只可在每周五、六、日或法定节假日的20:00~21:00进入游戏进行游玩。 \",\n" +
            "        \"button\": \"确定\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"id\": \"DailyGameTimeDepletionPrompt\",\n" +
            "        \"title\": \"温馨提示\",\n" +
            "        \"body\": \"您的实名认证信息尚未年满18周岁，根据未成年人防沉迷规定，未满18周岁的用户，可在每周五、六、日或法定节假日的20:00~21:00进入游戏进行游玩\",\n" +
            "        \"button\": \"确定\"\n" +
            "      }\n" +
            "    ]\n" +
            "  }\n" +
            "}";
  }
}
