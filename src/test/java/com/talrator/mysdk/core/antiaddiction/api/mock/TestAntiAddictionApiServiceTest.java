/*
 * Exercises TestAntiAddictionApiService directly, without Robolectric, building it from a
 * TestCaseCatalogue case and calling its endpoints. Each answer, success or failure, is added to
 * one list through into, so a test compares the order of answers. Three cases are covered: an auth
 * endpoint that fails with a fixed series of errors and then repeats the last one, an adult case's
 * player data and settings, and a case that never calls back on any endpoint.
 */
package com.talrator.mysdk.core.antiaddiction.api.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.core.antiaddiction.api.AntiAddictionSettings;
import com.talrator.mysdk.core.antiaddiction.api.Event;
import com.talrator.mysdk.core.antiaddiction.api.PlayerDataResponse;
import com.talrator.mysdk.core.antiaddiction.api.ResponseCallback;
import com.talrator.mysdk.core.antiaddiction.api.RidCheckRequest;
import com.talrator.mysdk.core.antiaddiction.api.SessionAuth;
import com.talrator.mysdk.core.antiaddiction.api.SessionInitResponse;
import com.talrator.mysdk.core.antiaddiction.api.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The mock anti-addiction service answers each endpoint as the steps of its catalogue case say. */
public class TestAntiAddictionApiServiceTest {

    /**
     * The one auth request shared by every authenticateSession call in these tests.
     */
    private static final SessionAuth AUTH = new SessionAuth("talrator_pw", new SessionAuth.AuthParams("p1", "highheelschina", "secret"));

    /** Records every answer: the response itself, or "status error_num" for a failure. */
    private static <T> ResponseCallback<T> into(List<Object> answers) {
        // The tests assert right after calling, so they depend on the mock answering before each
        // call returns; list order is call order.
        return new ResponseCallback<T>() {
            @Override
            public void onResponse(T response) {
                answers.add(response);
            }

            @Override
            public void onFailure(int status, String error) {
                try {
                    // Failure bodies are parsed as JSON with an integer error_num; for example,
                    // status 400 with error_num 11 is recorded as "400 11".
                    answers.add(status + " " + new JSONObject(error).getInt("error_num"));
                } catch (JSONException e) {
                    // A body that is not such JSON fails the test instead of being recorded.
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Test
    public void allAuthErrorsGivesItsErrorsInTurnThenRepeatsTheLast() {
        TestAntiAddictionApiService service = new TestAntiAddictionApiService(TestCaseCatalogue.ALL_AUTH_ERRORS.getTestCase());
        List<Object> answers = new ArrayList<>();
        // Seven calls against six distinct errors: the seventh answer shows the last step, 503 50,
        // being repeated.
        for (int i = 0; i < 7; i++) {
            service.authenticateSession(AUTH, into(answers));
        }
        assertEquals(List.of("400 11", "-1 50", "-2 50", "401 12", "422 44", "503 50", "503 50"), answers);
        // The errors are the auth endpoint's own steps: the others keep answering.
        service.initSession("s1", into(answers));
        // Index 7 is the eighth answer, the first from initSession after the seven auth failures.
        assertTrue(answers.get(7) instanceof SessionInitResponse);
    }

    @Test
    public void allOkAdultAuthenticatesAt18WithoutRestrictionsAndServesItsSettings() {
        TestAntiAddictionApiService service = new TestAntiAddictionApiService(TestCaseCatalogue.ALL_OK_ADULT.getTestCase());
        List<Object> answers = new ArrayList<>();
        service.authenticateSession(AUTH, into(answers));
        service.requestSettings(into(answers));

        PlayerDataResponse player = (PlayerDataResponse) answers.get(0);
        // The adult case reports age 18 and no restrictions object.
        assertEquals(18, player.getAge());
        assertNull(player.getRestrictions());
        AntiAddictionSettings settings = (AntiAddictionSettings) answers.get(1);
        // The refresh rate and both prompt counts are the values the catalogue case serves.
        assertEquals(60, settings.getSettings().getRefreshRate());
        assertEquals(12, settings.getPrompts().getAgeSpecific().size());
        assertEquals(3, settings.getPrompts().getDefaults().size());
    }

    @Test
    public void noCallbacksNeverAnswers() {
        // Every endpoint is called once with the same list, so an empty list shows that none of
        // them answered, whether by success or by failure.
        TestAntiAddictionApiService service = new TestAntiAddictionApiService(TestCaseCatalogue.NO_CALLBACKS.getTestCase());
        List<Object> answers = new ArrayList<>();
        service.requestSettings(into(answers));
        service.authenticateSession(AUTH, into(answers));
        service.initSession("s1", into(answers));
        service.refreshSession("s1", into(answers));
        service.requestRidCheck("s1", new RidCheckRequest("张三", "110105199003071239"), into(answers));
        service.synchronizePlayTime("s1", new SyncRequest(0, 60), into(answers));
        service.sendEvent("s1", new Event(Event.EventType.IAP, 0L, new JSONObject()), into(answers));
        service.goOffline("s1", into(answers));
        assertEquals(List.of(), answers);
    }
}
