/*
 * Empty type for a session-refresh result; it holds no fields.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class SessionRefreshResponse {
}
