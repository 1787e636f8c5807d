package com.talrator.mysdk.core.antiaddiction.api.mock;

import androidx.annotation.Nullable;

/**
 * MockStep represents single server call with sufficient result
 * for the client (http result code and specific error message).
 */
public class MockStep {
    private HttpResultCode httpResultCode;
    private DetailedErrorCode detailedErrorCode;

    /**
     * detailedErrorCode may be null, as in the default success step that TestCase creates. The
     * getter then returns null.
     */
    public MockStep(HttpResultCode httpResultCode, @Nullable DetailedErrorCode detailedErrorCode) {
        this.httpResultCode = httpResultCode;
        this.detailedErrorCode = detailedErrorCode;
    }

    public HttpResultCode getHttpResultCode() {
        return httpResultCode;
    }

    public DetailedErrorCode getDetailedErrorCode() {
        return detailedErrorCode;
    }
}
