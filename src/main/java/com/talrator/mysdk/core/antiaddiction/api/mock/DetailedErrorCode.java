/*
 * Names the detailed error codes, each tied to a fixed number, and renders any of them as a small
 * JSON error body.
 */
package com.talrator.mysdk.core.antiaddiction.api.mock;

/**
 * Error message codes.
 */
public enum DetailedErrorCode {
    AUTH_UNKNOWN_PROVIDER(10),

    AUTH_PARAMS(11),

    AUTH_FAIL(12),

    RIN_MALFORMED(20),

    RIN_CHECKSUM(21),

    ID_INVALID(22),

    NAME_INVALID(23),

    UNKNOWN_APP(40),

    UNAUTHORIZED(41),

    RESTRICTED(42),

    UNINIT(43),

    UNPROCESSABLE(44),

    DISALLOWED_TIME(45),

    SYSTEM(50),

    TIMEOUT(51),

    SESSION(52),

    GOVT_CONN(53),

    GOVT_SYS(54),

    REFUSE(60);

    private final int errCode;

    DetailedErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Builds the body by concatenation: error_code is the constant name in quotes, error_num its
     * number, and error_msg a literal null, so RIN_CHECKSUM gives "RIN_CHECKSUM" and 21.
     */
    public String getMessage() {
        return "{\n" +
                "  \"error_code\": " + "\"" + name() +  "\",\n" +
                "  \"error_num\": " + getErrCode() +  ",\n" +
                "  \"error_msg\": " + "null\n" +
                "}\n";
    }
}
