/*
 * Serves scripted responses per endpoint. getResultCodeForEndpoint advances that endpoint's call
 * counter, picks the matching MockStep and stores it as the current step.
 * getDetailedErrorCodeForCurrentMockStep then reads that step, so the two must be called in that
 * order. Auth age and restrictions are plain values kept alongside for callers to read.
 */
package com.talrator.mysdk.core.antiaddiction.api.mock;

import com.talrator.mysdk.core.antiaddiction.api.PlayerDataResponse;
import com.talrator.mysdk.core.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TestCase holds sequentially ordered mock steps per endPoint. Every new call to the same
 * endPoint returns the next step from its list; once the list is exhausted, the last step
 * is repeated.
 *
 * TestCase holds information, how the mock API service should respond in different
 * API situations.
 */
public class TestCase {
    private final Logger logger = Logger.getLogger(TestCase.class);
    private int authAge;
    private PlayerDataResponse.Restrictions authRestrictions;
    private MockStep currentMockStep;

    /**
     * Holds the index of the step last served for each endpoint; an endpoint has no entry until
     * its first call.
     */
    private HashMap<EndPoint, Integer> endPointIndex = new HashMap<>();
    private final Map<EndPoint, List<MockStep>> endPointResults;

    public TestCase(Map<EndPoint, List<MockStep>> endPointResults) {
        this.endPointResults = endPointResults;
    }

    public  HttpResultCode getResultCodeForEndpoint(EndPoint endPoint) {
        if (!endPointIndex.containsKey(endPoint)) {
            endPointIndex.put(endPoint, 0);
        } else {
            // Each later call adds one, so the index keeps growing past the end of the list.
            endPointIndex.put(endPoint, endPointIndex.get(endPoint) + 1);
        }
        final int index = endPointIndex.get(endPoint);

        List<MockStep> results = endPointResults.get(endPoint);
        if (results == null || results.size() == 0) {
            currentMockStep = null;
        } else {
            // Example: with two steps, the third and later calls get index 2 or more and reuse the
            // step at index 1.
            if (index >= results.size()) {
                    currentMockStep = results.get(results.size()-1);
            } else {
                currentMockStep = results.get(index);
            }
        }

        if (currentMockStep == null) {
            logger.w("MySDK_AntiAddiction", "MOCK TEST CASE: Requested result for EndPoint " + endPoint.name() +
                    " but there was no result set to TestCase. Defaulting to SUCCESS.");
            // A missing or empty list falls back to a success step with no detailed code.
            currentMockStep = new MockStep(HttpResultCode.SUCCESSFUL_RESPONSE, null);
        }

        return currentMockStep.getHttpResultCode();
    }

    /**
     * Returns the code of the step picked by the latest lookup on any endpoint; it is null when
     * that step has none, as with the fallback.
     */
    public DetailedErrorCode getDetailedErrorCodeForCurrentMockStep() {
        return currentMockStep.getDetailedErrorCode();
    }

    public int getAuthAge() {
        return authAge;
    }

    public void setAuthAge(int authAge) {
        this.authAge = authAge;
    }

    public PlayerDataResponse.Restrictions getAuthRestrictions() {
        return authRestrictions;
    }

    public void setAuthRestrictions(PlayerDataResponse.Restrictions authRestrictions) {
        this.authRestrictions = authRestrictions;
    }
}
