/*
 * Holds a fixed set of scripted mock responses for the anti-addiction API endpoints. Each constant
 * passes a case number to the constructor. The constructor builds a map from every EndPoint to a
 * list of MockStep entries, each an HTTP result code plus an optional detailed error code, and
 * wraps that map in one TestCase kept by the constant. Constants that share a number get identical
 * step maps. getTestCase then sets the auth age and restrictions on the stored TestCase from the
 * constant's name suffix and returns it, so every call on a constant changes and hands out the
 * same TestCase object.
 */
package com.talrator.mysdk.core.antiaddiction.api.mock;

import com.talrator.mysdk.core.antiaddiction.api.PlayerDataResponse;
import com.talrator.mysdk.core.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The number in parentheses picks the constructor branch and is not the ordinal. Several constants
 * pass the same number, and the ADULT, TEEN, YOUNG or CHILD suffix is the only thing that tells
 * them apart, and only inside getTestCase.
 */
public enum TestCaseCatalogue {

    NO_CALLBACKS               (1),
    ALL_OK                     (2),
    /**
     * ALL_OK and its four suffixed variants all build case 2, which maps one success step to every
     * endpoint. Only the age and restrictions set in getTestCase differ: ALL_OK_TEEN gets age 17,
     * while plain ALL_OK keeps age -1.
     */
    ALL_OK_ADULT               (2),
    ALL_OK_TEEN                (2),
    ALL_OK_YOUNG               (2),
    ALL_OK_CHILD               (2),
    ALL_AUTH_ERRORS            (3),
    AUTH_NO_PLAYTIME           (4),
    ALL_RID_ERRORS             (5),
    RID_NO_PLAYTIME_1          (6),
    RID_NO_PLAYTIME_2          (7),
    RID_401                    (8),

    // INIT errors
    INIT_401_ADULT             (9),
    /**
     * Each INIT constant shares its case number with its _CHILD twin, so INIT_403_42_ADULT and
     * INIT_403_42_CHILD both build case 10 and get the same INIT step.
     */
    INIT_403_42_ADULT          (10),
    INIT_403_45_ADULT          (11),
    INIT_403_60_ADULT          (12),
    INIT_503_ADULT             (13),
    INIT_401_CHILD             (9),
    INIT_403_42_CHILD          (10),
    INIT_403_45_CHILD          (11),
    INIT_403_60_CHILD          (12),
    INIT_503_CHILD             (13),

    /**
     * Cases 14 to 16 replace only the REFRESH entry, so every other endpoint keeps the single
     * success step.
     */
    REFRESH_401_ADULT          (14),
    REFRESH_403_ADULT          (15),
    REFRESH_503_ADULT          (16),
    REFRESH_401_CHILD          (14),
    REFRESH_403_CHILD          (15),
    REFRESH_503_CHILD          (16),

    // mix of 3
    REFRESH_401_AUTH_403_42_CHILD (17),
    REFRESH_401_AUTH_403_45_CHILD (18),
    REFRESH_401_AUTH_403_42_ADULT (17),
    REFRESH_401_AUTH_403_45_ADULT (18),
    /**
     * Both suffixes build case 19, so the child and adult variants get the same five-entry AUTH
     * list and differ only in age and restrictions.
     */
    REFRESH_401_AUTH_ERROR_ALL_CHILD (19),
    REFRESH_401_AUTH_ERROR_ALL_ADULT (19),
    /**
     * Cases 20 to 22 leave AUTH on the default success list and script INIT instead, next to the
     * same failing REFRESH list.
     */
    REFRESH_401_AUTH_OK_INIT_403_42_CHILD (20),
    REFRESH_401_AUTH_OK_INIT_403_45_CHILD (21),
    REFRESH_401_AUTH_OK_INIT_403_42_ADULT (20),
    REFRESH_401_AUTH_OK_INIT_403_45_ADULT (21),
    REFRESH_401_AUTH_OK_INIT_ERROR_ALL_CHILD (22),
    REFRESH_401_AUTH_OK_INIT_ERROR_ALL_ADULT (22),

    /**
     * Has no age suffix, so getTestCase gives it age -1 and Restrictions(60, 0), as it does for
     * the other unsuffixed names.
     */
    OFFLINE_SERVICE (23),

    /**
     * The lone semicolon ends the constant list so that fields, the constructor and methods can
     * follow.
     */
    ;

    /**
     * An instance field, so each constant gets its own logger from Logger.getLogger. It is used
     * only to log the case name in getTestCase.
     */
    private final Logger logger = Logger.getLogger(TestCaseCatalogue.class);
    /**
     * Set once in the constructor and never replaced. getTestCase changes its age and restrictions
     * in place, so the object is shared state for every caller of the same constant.
     */
    private TestCase testCase;

    // creates a new Case
    TestCaseCatalogue(int caseNr) {
        // Filled by the switch below and handed to TestCase at the end, including when it is still
        // empty.
        Map<EndPoint, List<MockStep>> mockSteps = new HashMap<EndPoint, List<MockStep>>();
        switch (caseNr) {
            case 1: { // NO_CALLBACKS
                List<MockStep> noResultSteps = new ArrayList<MockStep>(1);
                noResultSteps.add (new MockStep(HttpResultCode.NO_RESULT,null));
                // The same list object is stored under every endpoint; no copy is made per
                // endpoint.
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, noResultSteps);
                break;
            }
            case 2: { // ALL_OK,
                List<MockStep> singleOkSteps = new ArrayList<MockStep>(1);
                singleOkSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, singleOkSteps);
                break;
            }
            // Every endpoint but AUTH stays on the single success step. AUTH gets six failures in
            // this order: parameter, URL, JSON, session, unprocessable, unavailable.
            case 3: { // ALL_AUTH_ERRORS,
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> authErrors = new ArrayList<MockStep>(4);
                authErrors.add(new MockStep(HttpResultCode.PARAM_ISSUE, DetailedErrorCode.AUTH_PARAMS));
                authErrors.add(new MockStep(HttpResultCode.MALFORMED_URL, DetailedErrorCode.SYSTEM));
                authErrors.add(new MockStep(HttpResultCode.JSON_ERROR, DetailedErrorCode.SYSTEM));
                authErrors.add(new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.AUTH_FAIL));
                authErrors.add(new MockStep(HttpResultCode.UNPROCESSABLE_ENTITY, DetailedErrorCode.UNPROCESSABLE));
                authErrors.add(new MockStep(HttpResultCode.SERVICE_UNAVAILABLE, DetailedErrorCode.SYSTEM));
                // Replaces the success list the loop stored for AUTH. Without the loop, the other
                // endpoints would have no entry at all.
                mockSteps.put(EndPoint.AUTH, authErrors);
                break;
            }
            case 4: { // AUTH_NO_PLAYTIME,
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                // The two entries share the REFUSE result and differ only in detailed code:
                // DISALLOWED_TIME first, then RESTRICTED.
                List<MockStep> noplaySteps = new ArrayList<MockStep>(2);
                noplaySteps.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.DISALLOWED_TIME));
                noplaySteps.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.RESTRICTED));
                mockSteps.put(EndPoint.AUTH, noplaySteps);
                break;
            }
            case 5: { // ALL_RID_ERRORS,
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                // IDENTIFY gets eleven failures. Five of them share PARAM_ISSUE and differ only in
                // detailed code: RIN_MALFORMED, RIN_CHECKSUM, ID_INVALID, NAME_INVALID and
                // UNKNOWN_APP.
                List<MockStep> ridErrors = new ArrayList<MockStep>(9);
                ridErrors.add(new MockStep(HttpResultCode.MALFORMED_URL, DetailedErrorCode.SYSTEM));
                ridErrors.add(new MockStep(HttpResultCode.JSON_ERROR, DetailedErrorCode.SYSTEM));
                ridErrors.add(new MockStep(HttpResultCode.PARAM_ISSUE, DetailedErrorCode.RIN_MALFORMED));
                ridErrors.add(new MockStep(HttpResultCode.PARAM_ISSUE, DetailedErrorCode.RIN_CHECKSUM));
                ridErrors.add(new MockStep(HttpResultCode.PARAM_ISSUE, DetailedErrorCode.ID_INVALID));
                ridErrors.add(new MockStep(HttpResultCode.PARAM_ISSUE, DetailedErrorCode.NAME_INVALID));
                ridErrors.add(new MockStep(HttpResultCode.PARAM_ISSUE, DetailedErrorCode.UNKNOWN_APP));
                ridErrors.add(new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                ridErrors.add(new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.REFUSE));
                ridErrors.add(new MockStep(HttpResultCode.UNPROCESSABLE_ENTITY, DetailedErrorCode.UNPROCESSABLE));
                ridErrors.add(new MockStep(HttpResultCode.SERVICE_UNAVAILABLE, DetailedErrorCode.SYSTEM));
                mockSteps.put(EndPoint.IDENTIFY, ridErrors);
                break;
            }
            // Cases 6 and 7 differ only in the detailed code of the single IDENTIFY refusal:
            // DISALLOWED_TIME here, RESTRICTED in case 7.
            case 6: { //RID_NO_PLAYTIME_1
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add(new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE, null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> ridErrors = new ArrayList<MockStep>(1);
                ridErrors.add(new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.DISALLOWED_TIME));
                mockSteps.put(EndPoint.IDENTIFY, ridErrors);
                break;
            }
            case 7: { // RID_NO_PLAYTIME_2
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add(new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE, null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> ridErrors = new ArrayList<MockStep>(1);
                ridErrors.add(new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.RESTRICTED));
                mockSteps.put(EndPoint.IDENTIFY, ridErrors);
                break;
            }
            // IDENTIFY gets one BAD_SESSION step with UNAUTHORIZED. Case 9 uses the same pair for
            // INIT and case 14 for REFRESH.
            case 8: { // RID 401,
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> ridSteps = new ArrayList<MockStep>(1);
                ridSteps.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.IDENTIFY, ridSteps);
                break;
            }

            // Cases 9 to 13 follow one template: success everywhere, then one INIT step. Only the
            // codes change: BAD_SESSION/UNAUTHORIZED; REFUSE with RESTRICTED, DISALLOWED_TIME or
            // REFUSE; SERVICE_UNAVAILABLE/SYSTEM.
            case 9: { // INIT 401
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                List<MockStep> initSteps = new ArrayList<MockStep>(1);
                initSteps.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                // Overrides only INIT; REFRESH, AUTH and IDENTIFY keep the shared success list.
                mockSteps.put(EndPoint.INIT, initSteps);
                break;
            }
            case 10: { // INIT 403 42
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                List<MockStep> initSteps = new ArrayList<MockStep>(1);
                initSteps.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.RESTRICTED));
                mockSteps.put(EndPoint.INIT, initSteps);
                break;
            }
            case 11: { // INIT 403 45
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                List<MockStep> initSteps = new ArrayList<MockStep>(1);
                initSteps.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.DISALLOWED_TIME));
                mockSteps.put(EndPoint.INIT, initSteps);
                break;
            }
            case 12: { // INIT 403 60
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                List<MockStep> initSteps = new ArrayList<MockStep>(1);
                initSteps.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.REFUSE));
                mockSteps.put(EndPoint.INIT, initSteps);
                break;
            }
            case 13: { // INIT 503
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                List<MockStep> initSteps = new ArrayList<MockStep>(1);
                initSteps.add (new MockStep(HttpResultCode.SERVICE_UNAVAILABLE, DetailedErrorCode.SYSTEM));
                mockSteps.put(EndPoint.INIT, initSteps);
                break;
            }

            // Cases 14 to 16 repeat the single-override template for REFRESH: UNAUTHORIZED here,
            // REFUSE in 15, SYSTEM in 16.
            case 14: { // REFRESH 401
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                // refresh 401
                List<MockStep> refreshSteps = new ArrayList<MockStep>(1);
                refreshSteps.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.REFRESH, refreshSteps);
                break;
            }
            case 15: { // REFRESH 403,
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                // refresh
                List<MockStep> refreshSteps = new ArrayList<MockStep>(1);
                refreshSteps.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.REFUSE));
                mockSteps.put(EndPoint.REFRESH, refreshSteps);
                break;
            }
            case 16: { // REFRESH 503
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);
                // refresh
                List<MockStep> refreshSteps = new ArrayList<MockStep>(1);
                refreshSteps.add (new MockStep(HttpResultCode.SERVICE_UNAVAILABLE, DetailedErrorCode.SYSTEM));
                mockSteps.put(EndPoint.REFRESH, refreshSteps);
                break;
            }

            // Cases 17 to 22 each script two endpoints. REFRESH gets two successes and then
            // BAD_SESSION/UNAUTHORIZED, so the failure is its third entry. A second endpoint gets
            // its own list: AUTH in cases 17 to 19, INIT in cases 20 to 22.
            case 17: { // REFRESH 401 -> AUTH 42, CHILD or ADULT
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                // The same three-entry REFRESH list is rebuilt separately in each of cases 17 to
                // 22, so editing it here changes only case 17.
                List<MockStep> refresh = new ArrayList<MockStep>(3);
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.REFRESH, refresh);

                // AUTH opens with a success step, so the RESTRICTED refusal is its second
                // entry.
                List<MockStep> auth42 = new ArrayList<MockStep>(2);
                auth42.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                auth42.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.RESTRICTED));
                mockSteps.put(EndPoint.AUTH, auth42);
                break;
            }
            case 18: { // REFRESH 401 -> AUTH 45, CHILD or ADULT
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> refresh = new ArrayList<MockStep>(3);
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.REFRESH, refresh);

                // Same layout as case 17, but the second AUTH entry is DISALLOWED_TIME.
                List<MockStep> auth45 = new ArrayList<MockStep>(2);
                auth45.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                auth45.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.DISALLOWED_TIME));
                mockSteps.put(EndPoint.AUTH, auth45);
                break;
            }
            // AUTH opens with a success step and then has four errors. Unlike the AUTH list in
            // case 3, it has no MALFORMED_URL or JSON_ERROR entry.
            case 19: { // REFRESH 401 -> AUTH any error (AUTH_PARAMS / AUTH_FAIL / UNPROCESSABLE / SYSTEM)
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> refresh = new ArrayList<MockStep>(3);
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.REFRESH, refresh);

                List<MockStep> authErrors = new ArrayList<MockStep>(5);
                authErrors.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                authErrors.add(new MockStep(HttpResultCode.PARAM_ISSUE, DetailedErrorCode.AUTH_PARAMS));
                authErrors.add(new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.AUTH_FAIL));
                authErrors.add(new MockStep(HttpResultCode.UNPROCESSABLE_ENTITY, DetailedErrorCode.UNPROCESSABLE));
                authErrors.add(new MockStep(HttpResultCode.SERVICE_UNAVAILABLE, DetailedErrorCode.SYSTEM));
                mockSteps.put(EndPoint.AUTH, authErrors);
                break;
            }
            // AUTH keeps the default single success list. INIT holds only the RESTRICTED refusal,
            // with no leading success step, unlike the INIT list in case 22.
            case 20: { // REFRESH 401 -> ok, ok AUTH -> INIT 42
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> refresh = new ArrayList<MockStep>(3);
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.REFRESH, refresh);

                List<MockStep> init42 = new ArrayList<MockStep>(1);
                init42.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.RESTRICTED));
                mockSteps.put(EndPoint.INIT, init42);
                break;
            }
            // Same layout as case 20, with DISALLOWED_TIME instead of RESTRICTED as the single
            // INIT refusal.
            case 21: { // REFRESH 401 -> ok, ok AUTH -> INIT 45
                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> refresh = new ArrayList<MockStep>(3);
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.REFRESH, refresh);

                List<MockStep> init45 = new ArrayList<MockStep>(1);
                init45.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.DISALLOWED_TIME));
                mockSteps.put(EndPoint.INIT, init45);
                break;
            }
            // INIT opens with a success step and then has five failures, six entries in all. It
            // includes UNAUTHORIZED and REFUSE, but none of the RESTRICTED or DISALLOWED_TIME
            // refusals that cases 20 and 21 cover.
            case 22: { // REFRESH 401 -> ok, ok AUTH -> INIT other error / ok

                List<MockStep> okSteps = new ArrayList<MockStep>(1);
                okSteps.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, okSteps);

                List<MockStep> refresh = new ArrayList<MockStep>(3);
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                refresh.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                mockSteps.put(EndPoint.REFRESH, refresh);

                List<MockStep> initOthers = new ArrayList<MockStep>(4);
                initOthers.add (new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE,null));
                initOthers.add (new MockStep(HttpResultCode.MALFORMED_URL, DetailedErrorCode.SYSTEM));
                initOthers.add (new MockStep(HttpResultCode.JSON_ERROR, DetailedErrorCode.SYSTEM));
                initOthers.add (new MockStep(HttpResultCode.BAD_SESSION, DetailedErrorCode.UNAUTHORIZED));
                initOthers.add (new MockStep(HttpResultCode.REFUSE, DetailedErrorCode.REFUSE));
                initOthers.add (new MockStep(HttpResultCode.SERVICE_UNAVAILABLE, DetailedErrorCode.SYSTEM));
                mockSteps.put(EndPoint.INIT, initOthers);
                break;
            }
            // No endpoint is overridden. Every endpoint shares one OFFLINE_SERVICE step, as cases
            // 1 and 2 do with NO_RESULT and SUCCESSFUL_RESPONSE.
            case 23: { // OFFLINE_SERVICE

                List<MockStep> offlineSteps = new ArrayList<MockStep>(1);
                offlineSteps.add (new MockStep(HttpResultCode.OFFLINE_SERVICE,null));
                for (EndPoint point : EndPoint.values())
                    mockSteps.put(point, offlineSteps);
                break;
            }

            // Every declared constant passes a number from 1 to 23, so none reaches this branch.
            // Any other number would leave the map empty, and TestCase would get no endpoint
            // entries.
            default:
                break;
        }

        // The step map is fixed from here on; only the age and restrictions are set later, by
        // getTestCase.
        testCase = new TestCase(mockSteps);
    }


    /**
     * Checks the name suffix in the order ADULT, TEEN, YOUNG, CHILD, writes the chosen age and
     * restrictions into the stored TestCase and returns that same object. Both values are
     * reassigned on every call, so whatever a caller holds reflects the most recent call on that
     * constant.
     */
    public TestCase getTestCase (){
        // The defaults of age -1 and Restrictions(60, 0) stay for names with no suffix, such as
        // ALL_OK, RID_401 or OFFLINE_SERVICE.
        int age = -1;
        PlayerDataResponse.Restrictions restrictions = new PlayerDataResponse.Restrictions (60,0);
        // REFRESH_401_AUTH_OK_INIT_403_45_ADULT ends in ADULT, so it gets age 18 and null
        // restrictions; the rest of the name plays no part here.
        if (name().endsWith("ADULT")){
            age = 18;
            // The ADULT branch is the only one that passes null restrictions to the TestCase.
            restrictions = null;
        } else if ( name().endsWith("TEEN")) {
            age = 17;
            restrictions = new PlayerDataResponse.Restrictions (60, 400);
        } else if ( name().endsWith("YOUNG")) {
            age = 15;
            restrictions = new PlayerDataResponse.Restrictions (60, 200);
        } else if (name().endsWith("CHILD")) {
            age = 7;
            restrictions = new PlayerDataResponse.Restrictions (60, 0);
        }
        // Logs on every call, not once per constant.
        logger.i("MySDK_AntiAddiction", "Test Case is " + name());
        // Written before the return, so the returned object already carries this constant's
        // values.
        testCase.setAuthAge(age);
        testCase.setAuthRestrictions(restrictions);
        return testCase;
    }


}
