/*
 * Declares completion and failure callbacks for an identity check, using integer codes.
 */
package com.talrator.mysdk.core.login.rid;

public interface IDCheckDialogCallback {
    void onCheckCompleted(int result);

    void onCheckFailed(int reason, String responseString);
}
