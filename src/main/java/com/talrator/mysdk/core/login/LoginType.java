/*
 * Lists two login types, CHANNEL and NONE.
 */
package com.talrator.mysdk.core.login;

public enum LoginType {
    CHANNEL,
    NONE
}
