/*
 * Tag strings passed to Logger level methods so that log messages can be grouped by SDK area, such
 * as login or billing.
 */
package com.talrator.mysdk.core.log;

public final class LogTag {

    public static final String ADS = "MySDK_Ads";
    public static final String BILLING = "MySDK_Billing";
    public static final String COMMON = "MySDK_Common";
    public static final String LOGIN = "MySDK_Login";
    public static final String ANTIADDICTION = "MySDK_AntiAddiction";
    public static final String PRIVACYPOLICY = "MySDK_PrivacyPolicy";
}
