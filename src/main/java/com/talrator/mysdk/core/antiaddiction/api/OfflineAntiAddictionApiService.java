/*
 * Answers each anti-addiction API call on the caller's thread through the given ResponseCallback,
 * without contacting a server. Most calls report onFailure with the OFFLINE_SERVICE code, and
 * sendEvent echoes its event back. The two player-data calls build a PlayerDataResponse locally
 * when the offline-mode setting is on. requestRidCheck saves a birthday under the logged-in
 * player's ID, and authenticateSession reads it back to compute the age, so a RID check must come
 * first or the age is -1.
 */
package com.talrator.mysdk.core.antiaddiction.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.rid.IdentityCardNumber;
import com.talrator.mysdk.core.login.rid.RidUtils;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.ServerTime;
import com.talrator.mysdk.core.settings.Settings;

/**
 * Dummy API service which provides stubbed implementations of APIServices methods without any
 * server communication.
 */
public class OfflineAntiAddictionApiService implements AntiAddictionApiService {

    /**
     * Preferences file name; each entry maps a player ID to that player's birthday string.
     */
    public final static String PREFS_LOCAL_AA_USER = "PREFS_LOCAL_AA_USER";

    /**
     * Stays null without a Context, in which case authenticateSession treats every player as
     * having no stored birthday.
     */
    final SharedPreferences sharedPreferences;

    public OfflineAntiAddictionApiService(Context context) {
        //sharedPreferences "simulate" server behaviour by persistently storing the player's birthday,
        //they stay null if no context is provided.
        if(context != null) { sharedPreferences = context.getSharedPreferences(PREFS_LOCAL_AA_USER, Context.MODE_PRIVATE); }
        else { sharedPreferences = null; }
    }

    @Override
    public void requestSettings(ResponseCallback<AntiAddictionSettings> callback) {
        callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
    }

    @Override
    public void sendEvent(String sessionID, Event event, ResponseCallback<Event> callback) {
        // Returns the same event object unchanged; this class neither stores nor forwards it.
        callback.onResponse(event);
    }

    @Override
    public void authenticateSession(SessionAuth sessionAuth, ResponseCallback<PlayerDataResponse> callback) {
        // Local emulation runs only while the offline-mode flag is true; when the flag is unset,
        // the config default is used, cast to Boolean.
        if (!Settings.INSTANCE.getPrefs().getBoolean(Config.ANTI_ADDICTION_OFFLINE_MODE.key(),
                (Boolean) Config.ANTI_ADDICTION_OFFLINE_MODE.defValue())) {
            callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
            return;
        }

        // The current login's player ID is the same key that requestRidCheck writes to.
        String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
        if(sharedPreferences != null && sharedPreferences.contains(playerId)) {
            //get RIN birthday and recalculate age at server time
            String bday = sharedPreferences.getString(playerId, null);
            // A missing, null or empty entry gives age -1, the value used whenever the birthday is
            // unknown.
            if(bday != null && !bday.isEmpty()) {
                // Age is recomputed from the stored birthday on each call, so it rises as the
                // China server-time date passes the birthday.
                int age = RidUtils.calculateAge(bday, ServerTime.getCalendarChina());
                callback.onResponse(new PlayerDataResponse("local_undefined", playerId, age, null, 0));
            } else {
                callback.onResponse(new PlayerDataResponse("local_undefined", playerId, -1, null, 0));
            }
        }
        else{
            callback.onResponse(new PlayerDataResponse("local_undefined", playerId, -1, null, 0));
        }
    }

    /**
     * No session exists offline, so session init and play-time sync always fail.
     */
    @Override
    public void initSession(String sessionId, ResponseCallback<SessionInitResponse> callback) {
        callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
    }

    @Override
    public void synchronizePlayTime(String sessionId, SyncRequest syncRequest, ResponseCallback<SyncResponse> callback) {
        callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
    }

    @Override
    public void requestRidCheck(String sessionID, RidCheckRequest ridCheckRequest, ResponseCallback<PlayerDataResponse> callback) {
        // Same offline-mode gate as authenticateSession: with the flag off, no RIN is parsed and
        // nothing is stored.
        if (!Settings.INSTANCE.getPrefs().getBoolean(Config.ANTI_ADDICTION_OFFLINE_MODE.key(),
                (Boolean) Config.ANTI_ADDICTION_OFFLINE_MODE.defValue())) {
            callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
            return;
        }

        // Any exception in this block, including one from parsing the RIN, from computing the age
        // or from a null preferences field when no Context was given, becomes onFailure with the
        // OFFLINE_SERVICE code.
        try {
            //get player ID and calculate age based on RIN provided. Use this data as a response.
            String playerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
            IdentityCardNumber rin = new IdentityCardNumber(ridCheckRequest.getRin());
            // Concatenating with an empty string turns the birthday into the String form that
            // calculateAge and the preferences store take.
            String birthday = rin.getBirthday() + "";
            int age = RidUtils.calculateAge(birthday, ServerTime.getCalendarChina());

            //this is strictly internal storage to allow age calculation on authenticate player session step
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Overwrites any earlier birthday for this player, so the latest successful check
            // wins.
            editor.putString(playerId, birthday);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate authenticateSession already sees the entry.
            editor.apply();

            callback.onResponse(new PlayerDataResponse("local_undefined", playerId, age, null, 0));
        }
        catch (Exception e) { callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Local RID re-calculation failed"); }
    }

    /**
     * Going offline, refreshing a session and fetching server time have no local equivalent here
     * and always fail.
     */
    @Override
    public void goOffline(String sessionId, ResponseCallback<GoOfflineResult> callback) {
        callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
    }

    @Override
    public void refreshSession(String sessionId, ResponseCallback<SessionRefreshResponse> callback) {
        callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
    }

    @Override
    public void requestServerTime(ResponseCallback<ServerTimeResponse> callback) {
        callback.onFailure(AntiAddictionApiError.OFFLINE_SERVICE.getErrCode(), "Server communication is disabled");
    }
}
