/*
 * Receives the result of checking a text the player entered.
 */
package com.talrator.mysdk.api.features.textvalidation;

public interface TextValidationCallback {
    void onTextValidation(TextValidationResult result);
}
