package com.talrator.mysdk.core.features.wordsapi;

import androidx.annotation.NonNull;

public final class WordValidationResult {

    private final String word;
    private final ResultCode resultCode;

    public WordValidationResult(String word, ResultCode resultCode) {
        this.word = word;
        this.resultCode = resultCode;
    }

    public String getWord() {
        return word;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "WordValidationResult{" +
                "word='" + word + '\'' +
                ", resultCode=" + resultCode +
                '}';
    }

    public enum ResultCode {
        VALID(0),
        NOT_VALID(1),
        /**
         * The server answered with an error status.
         */
        SERVER_ERROR(2),
        /**
         * No answer from the server, or the request could not be made.
         */
        CONNECTION_ERROR(3),
        /**
         * The server's answer could not be read.
         */
        INVALID_RESPONSE(4);

        private final int code;

        ResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
