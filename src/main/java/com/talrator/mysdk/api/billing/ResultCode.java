/*
 * Outcome of a billing attempt: succeeded, failed or canceled.
 */
package com.talrator.mysdk.api.billing;

public enum ResultCode {
    SUCCESS,
    FAILED,
    CANCELED
}
