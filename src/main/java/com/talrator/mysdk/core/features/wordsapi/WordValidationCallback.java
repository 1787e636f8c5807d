/*
 * Receives the result of a WordValidatorImpl.validateWord call.
 */
package com.talrator.mysdk.core.features.wordsapi;

public interface WordValidationCallback {
    void onValidationResult(WordValidationResult validationResult);
}
