/*
 * Empty type for a session-init result; it carries no data.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class SessionInitResponse {
}
