/*
 * Simulates the anti-addiction backend inside the process. Each endpoint method asks the current
 * TestCase which HttpResultCode its EndPoint should produce, then does one of three things: leaves
 * the callback uncalled, answers with a canned success object, or reports that code's error number
 * with an optional detailed message. Every callback runs synchronously on the calling thread
 * before the method returns. Besides the test case, the only state is a session UUID that
 * authenticateSession regenerates and a settings JSON text that requestSettings parses on each
 * call. A successful sync and any server time request close the app instead of answering.
 */
package com.talrator.mysdk.core.antiaddiction.api.mock;

import com.talrator.mysdk.core.antiaddiction.AntiAddictionSettingsParser;
import com.talrator.mysdk.core.antiaddiction.api.AntiAddictionApiService;
import com.talrator.mysdk.core.antiaddiction.api.AntiAddictionSettings;
import com.talrator.mysdk.core.antiaddiction.api.Event;
import com.talrator.mysdk.core.antiaddiction.api.GoOfflineResult;
import com.talrator.mysdk.core.antiaddiction.api.PlayerDataResponse;
import com.talrator.mysdk.core.antiaddiction.api.ResponseCallback;
import com.talrator.mysdk.core.antiaddiction.api.RidCheckRequest;
import com.talrator.mysdk.core.antiaddiction.api.ServerTimeResponse;
import com.talrator.mysdk.core.antiaddiction.api.SessionAuth;
import com.talrator.mysdk.core.antiaddiction.api.SessionInitResponse;
import com.talrator.mysdk.core.antiaddiction.api.SessionRefreshResponse;
import com.talrator.mysdk.core.antiaddiction.api.SyncRequest;
import com.talrator.mysdk.core.antiaddiction.api.SyncResponse;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple mock implementation of AntiAddictionApiService for testing.
 *
 * Note that a successful play time synchronization and the server time request are not
 * implemented by this mock; in such a case the app is closed.
 */
public class TestAntiAddictionApiService implements AntiAddictionApiService {

    /**
     * Shared by printLog, which logs at info level, and by requestServerTime, which logs one
     * error-level line directly, both under the same tag.
     */
    private final Logger logger = Logger.getLogger(TestAntiAddictionApiService.class);

    /**
     * Read by every endpoint method without a null check, so it must be set through the
     * constructor or the setter before any endpoint is called.
     */
    private TestCase testCase;

    /**
     * Lets a test switch scenarios on an existing instance; each endpoint call reads the field
     * only when it runs, so a swap affects later calls and not callbacks already delivered.
     */
    public void setTestCase(TestCase testCase) {
        this.testCase = testCase;
    }

    /**
     * Written only by authenticateSession, which replaces it on every call; no other method reads
     * it or compares it with the sessionId argument it receives.
     */
    private UUID sessionID;
    /**
     * Canned settings payload that requestSettings feeds through AntiAddictionSettingsParser on
     * each call. It holds a refresh_rate, a modified_ts and prompt groups named age_specific,
     * guest and default. Several age_specific entries share an id and differ only in body and
     * mask; guest and default entries carry no mask. Any edit must keep the text valid JSON, or
     * every successful settings request turns into onFailure(-1, ...).
     */
    private final String settingsJson = "{\n" +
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

    /**
     * The passed test case is stored as is and drives every later endpoint call, so pass a
     * non-null one or set it with setTestCase before use.
     */
    public TestAntiAddictionApiService(TestCase testCase) {
        this.testCase = testCase;
    }

    /**
     * Every endpoint outcome comes from this lookup; the mock has no per-endpoint defaults of its
     * own.
     */
    private HttpResultCode getHttpResultCodeForEndPoint(EndPoint endPoint) {
        return testCase.getResultCodeForEndpoint(endPoint);
    }

    /**
     * May return null; every error branch checks for that and then passes a null message to
     * onFailure.
     */
    private DetailedErrorCode getDetailedErrorCodeForCurrentMockStep() {
        return testCase.getDetailedErrorCodeForCurrentMockStep();
    }

    /**
     * Prefixes every message so mock traffic stands out in logs that share the anti-addiction tag.
     */
    private void printLog(String msg) {
        logger.i("MySDK_AntiAddiction", "MOCK Service: " + msg);
    }



    /**
     * Returns settings built from the embedded JSON, or an error. The JSON is parsed on every
     * call, so repeated requests each get a freshly parsed object.
     */
    @Override
    public void requestSettings(ResponseCallback<AntiAddictionSettings> callback) {

        printLog("Simulating endpoint " + EndPoint.SETTINGS.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.SETTINGS);
        // NO_RESULT calls neither onResponse nor onFailure, so the caller is left waiting as it
        // would be for a request that never completes; every endpoint method except
        // requestServerTime has this same branch.
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }

        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            final AntiAddictionSettings settings;
            try {
                // Parsing happens inside the try so that a malformed settingsJson reaches the
                // callback as a failure instead of an exception thrown out of this method.
                settings = AntiAddictionSettingsParser.deserialize(new JSONObject(settingsJson));
                // Copies modifiedTs, prompts and settings from the parsed object but passes true
                // and 0L for the last two constructor arguments, so those two values never come
                // from the JSON text.
                final AntiAddictionSettings settingsMock = new AntiAddictionSettings(
                        settings.getModifiedTs(),
                        settings.getPrompts(),
                        settings.getSettings(),
                        true,
                        0L);
                printLog("Sending settings to callback");
                callback.onResponse(settingsMock);
            } catch (JSONException e) {
                printLog("JSON exception in settings. Check hardcoded JSON.");
                e.printStackTrace();
                printLog("Sending error to callback");
                // -1 is the error code here, not one taken from an HttpResultCode, which lets a
                // test tell a broken embedded JSON apart from a scripted error.
                callback.onFailure(-1, e.getMessage());
            }
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            // The detailed message is optional: with a DetailedErrorCode its message goes to
            // onFailure, otherwise null is passed along with the same numeric code.
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }
    }

    /**
     * Simulates session authentication. On success the player's age and restrictions come straight
     * from the test case rather than from sessionAuth, which is not read at all.
     */
    @Override
    public void authenticateSession(SessionAuth sessionAuth,
                                    ResponseCallback<PlayerDataResponse> callback) {

        printLog("Simulating endpoint " + EndPoint.AUTH.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.AUTH);
        // Runs before the result is checked, so a new UUID is drawn even when the call ends with
        // NO_RESULT or an error; only a successful response exposes it.
        sessionID = UUID.randomUUID();
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }
        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            // The first field is the newly generated session UUID as a string, while the second is
            // the fixed "efgh"; age and restrictions are whatever the test case returns.
            callback.onResponse(new PlayerDataResponse(sessionID.toString(), "efgh", testCase.getAuthAge(), testCase.getAuthRestrictions(), 0L));
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }
    }

    /**
     * Simulates session initialisation; sessionId is ignored, and success returns an empty
     * SessionInitResponse built with its no-argument constructor.
     */
    @Override
    public void initSession(String sessionId,
                            ResponseCallback<SessionInitResponse> callback) {

        printLog("Simulating endpoint " + EndPoint.INIT.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.INIT);
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }
        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            callback.onResponse(new SessionInitResponse());
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }
    }

    /**
     * Only the NO_RESULT and error paths return to the caller; a scripted success terminates the
     * process, so tests that need sync to succeed cannot use this mock.
     */
    @Override
    public void synchronizePlayTime(String sessionId,
                                    SyncRequest syncRequest,
                                    ResponseCallback<SyncResponse> callback) {
        printLog("Simulating endpoint " + EndPoint.SYNC.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.SYNC);
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }
        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            printLog("GOING TO EXIT NOW - NOT IMPLEMENTED");
            // finishAffinity needs a current foreground activity from ForegroundActivityExecutor.
            // System.exit(0) then ends the process with status 0, so the callback is never invoked
            // on this path.
            ForegroundActivityExecutor.INSTANCE.getActivity().finishAffinity();
            System.exit(0);
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }
    }

    /**
     * Simulates identity verification. On success it derives the age from the request's rin and
     * picks restrictions from fixed age bands; sessionId is not read.
     */
    @Override
    public void requestRidCheck(String sessionId,
                                RidCheckRequest ridCheckRequest,
                                ResponseCallback<PlayerDataResponse> callback) {

        printLog("Simulating endpoint " + EndPoint.IDENTIFY.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.IDENTIFY);
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }
        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            // Birth year is taken from characters 6..9 of the ID number
            int age = 2021 - Integer.parseInt(ridCheckRequest.getRin().substring(6, 10));
            printLog("Player age is " + age);
            // The bands are checked in order: below 8 gives (60, 0), 8 to 15 gives (60, 200), and
            // 16 or 17 gives (60, 400). From 18 up, restrictions stays null. Age 11 from the
            // example gets (60, 200). A year above 2021 gives a negative age, which falls into the
            // first band.
            PlayerDataResponse.Restrictions restrictions = null;
            if (age < 8) {
                restrictions = new PlayerDataResponse.Restrictions(60, 0);
            } else if (age < 16) {
                restrictions = new PlayerDataResponse.Restrictions(60, 200);
            } else if (age < 18) {
                restrictions = new PlayerDataResponse.Restrictions(60, 400);
            }
            // Unlike authenticateSession, this passes the fixed string "abcd" instead of the
            // generated sessionID, and the derived age and band are used in place of the test
            // case's auth values.
            callback.onResponse(new PlayerDataResponse("abcd", "efgh", age, restrictions, 0L));
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }
    }

    /**
     * Simulates a session refresh; sessionId is ignored, and success returns an empty
     * SessionRefreshResponse.
     */
    @Override
    public void refreshSession(String sessionId,
                               ResponseCallback<SessionRefreshResponse> callback) {
        printLog("Simulating endpoint " + EndPoint.REFRESH.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.REFRESH);
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }
        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            callback.onResponse(new SessionRefreshResponse());
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }

    }

    /**
     * Simulates event delivery; on success the same Event object the caller passed is handed back
     * to onResponse, so the caller receives its own instance.
     */
    @Override
    public void sendEvent(String sessionId, Event event,
                          ResponseCallback<Event> callback) {
        printLog("Simulating endpoint " + EndPoint.EVENT.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.EVENT);
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }
        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            callback.onResponse(event);
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }

    }

    /**
     * Simulates going offline; success always reports ResultCode.SUCCESS with the fixed text
     * "Successful", and sessionId is not read.
     */
    @Override
    public void goOffline(String sessionId, ResponseCallback<GoOfflineResult> callback) {
        printLog("Simulating endpoint " + EndPoint.GO_OFFLINE.name());
        HttpResultCode result = getHttpResultCodeForEndPoint(EndPoint.GO_OFFLINE);
        if (result == HttpResultCode.NO_RESULT) {
            printLog("Requested to not trigger any callbacks.");
            return;
        }
        else if (result == HttpResultCode.SUCCESSFUL_RESPONSE) {
            printLog("Requested to return 200");
            callback.onResponse(new GoOfflineResult(GoOfflineResult.ResultCode.SUCCESS, "Successful"));
        }
        else {
            printLog("Requested to return error");
            DetailedErrorCode detailedErrorCode = getDetailedErrorCodeForCurrentMockStep();
            printLog("Sending error " + result.getErrCode() + " to callback.");
            if (detailedErrorCode != null) {
                printLog("Detailed error message: " + detailedErrorCode.getMessage());
                callback.onFailure(result.getErrCode(), detailedErrorCode.getMessage());
            } else {
                printLog("Detailed error message is null");
                callback.onFailure(result.getErrCode(), null);
            }
        }
    }

    /**
     * Does not consult the test case at all, so no scripted result can change what happens. It
     * logs an error, finishes the foreground activity's task affinity and exits with status 1; the
     * callback is never invoked.
     */
    @Override
    public void requestServerTime(ResponseCallback<ServerTimeResponse> serverTimeCallback) {
        logger.e("MySDK_AntiAddiction", "Requesting server time! This is legacy in AA.");
        printLog("GOING TO EXIT NOW - NOT IMPLEMENTED");
        ForegroundActivityExecutor.INSTANCE.getActivity().finishAffinity();

        System.exit(1);
    }

}
