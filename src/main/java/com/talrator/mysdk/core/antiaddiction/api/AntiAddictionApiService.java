/*
 * Declares the anti-addiction server calls, each reporting its result through a ResponseCallback
 * typed to its own response, plus an enum of error codes.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public interface AntiAddictionApiService {

    enum AntiAddictionApiError {
        /**
         * Each constant carries a distinct negative code, which getErrCode returns.
         */
        MALFORMED_URL_EXCEPTION(-1),
        JSON_EXCEPTION(-2),
        OFFLINE_SERVICE(-3);

        private final int errCode;

        AntiAddictionApiError(int errCode) {
            this.errCode = errCode;
        }

        public int getErrCode() {
            return errCode;
        }
    };

    void requestServerTime(ResponseCallback<ServerTimeResponse> callback);
    void requestSettings(ResponseCallback<AntiAddictionSettings> callback);
    void initSession(String sessionId, ResponseCallback<SessionInitResponse> callback);
    /**
     * Only refreshSession, requestRidCheck, synchronizePlayTime, sendEvent and goOffline take a
     * session token; the other four take nothing, a session id or a SessionAuth.
     */
    void refreshSession(String sessionToken, ResponseCallback<SessionRefreshResponse> callback);
    void authenticateSession(SessionAuth sessionAuth, ResponseCallback<PlayerDataResponse> callback);
    void requestRidCheck(String sessionToken, RidCheckRequest ridCheckRequest, ResponseCallback<PlayerDataResponse> callback);
    void synchronizePlayTime(String sessionToken, SyncRequest syncRequest, ResponseCallback<SyncResponse> callback);
    void sendEvent(String sessionToken, Event event, ResponseCallback<Event> callback);
    void goOffline(String sessionToken, ResponseCallback<GoOfflineResult> callback);

}
