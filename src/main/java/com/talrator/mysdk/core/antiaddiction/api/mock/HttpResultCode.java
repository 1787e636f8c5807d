/*
 * Lists the outcomes a mocked HTTP call can report, each as an integer: HTTP statuses, zero for a
 * timeout, and client-side failures.
 */
package com.talrator.mysdk.core.antiaddiction.api.mock;

import com.talrator.mysdk.core.antiaddiction.api.AntiAddictionApiService;

public enum HttpResultCode {
    NO_RESULT(-100),
    /**
     * These three reuse the numbers of AntiAddictionApiService.AntiAddictionApiError, so the two
     * enums agree on those codes.
     */
    JSON_ERROR(AntiAddictionApiService.AntiAddictionApiError.JSON_EXCEPTION.getErrCode()),
    MALFORMED_URL(AntiAddictionApiService.AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode()),
    OFFLINE_SERVICE(AntiAddictionApiService.AntiAddictionApiError.OFFLINE_SERVICE.getErrCode()),

    TIME_OUT(0),
    SUCCESSFUL_RESPONSE(200),
    PARAM_ISSUE(400),
    BAD_SESSION(401),
    REFUSE(403),
    UNPROCESSABLE_ENTITY(422),
    SERVICE_UNAVAILABLE(503);

    private final int errCode;

    HttpResultCode(int errCode) {
        this.errCode = errCode;
    }



    public int getErrCode() {
        return errCode;
    }
}
