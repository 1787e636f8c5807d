/*
 * Immutable result of a login, assembled with the nested Builder. The Builder takes the login type
 * up front, optional setters fill the remaining fields, and build() copies them into a new
 * LoginData. Fields left unset stay null, and LoginManager switches on the login type to decide
 * how the login continues.
 */
package com.talrator.mysdk.core.login;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class LoginData {

    @Nullable
    private final String playerId;
    @Nullable
    private final String authToken;
    @Nullable
    private final UserData userData;
    /**
     * Holds the same JSONObject that was passed to the Builder, so later edits to that object show
     * through here.
     */
    private final JSONObject vendorPayloadJson;

    private final String vendorName;

    private final LoginType loginType;

    private LoginData(final Builder builder) {
        this.playerId = builder.playerId;
        this.authToken = builder.authToken;
        this.userData = builder.userData;
        this.vendorPayloadJson = builder.vendorPayloadJson;
        this.vendorName = builder.vendorName;
        this.loginType = builder.loginType;
    }

    @Nullable
    public String getPlayerId() {
        return playerId;
    }

    @Nullable
    public String getAuthToken() {
        return authToken;
    }

    @Nullable
    public UserData getUserData() {
        return userData;
    }

    public JSONObject getVendorPayloadJson() {
        return vendorPayloadJson;
    }

    public String getVendorName() {
        return vendorName;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    @Override
    public String toString() {
        return "LoginData{" +
                "playerId='" + playerId + '\'' +
                ", authToken='" + authToken + '\'' +
                ", userData=" + userData +
                ", vendorPayloadJson=" + vendorPayloadJson + '\'' +
                ", vendorName=" + vendorName + '\'' +
                ", loginType=" + loginType +
                '}';
    }

    /**
     * A Builder can be reused: each build() captures the current fields, so calling a setter
     * afterwards affects only later builds.
     */
    public static class Builder {

        private String playerId;
        private String authToken;
        private UserData userData;
        private JSONObject vendorPayloadJson;
        private String vendorName;
        private final LoginType loginType;

        /**
         * The login type is fixed at construction; LoginManager relies on it to route the login.
         */
        public Builder(LoginType loginType) {
            this.loginType = loginType;
        }

        public Builder withPlayerId(String playerId) {
            this.playerId = playerId;
            return this;
        }

        public Builder withAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder withUserData(UserData userData) {
            this.userData = userData;
            return this;
        }

        public Builder withVendorPayloadJson(JSONObject vendorPayloadJson) {
            this.vendorPayloadJson = vendorPayloadJson;
            return this;
        }

        public Builder withVendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        /**
         * Nothing is validated here; a missing player ID is caught only later, by LoginManager,
         * for CHANNEL logins.
         */
        public LoginData build() {
            return new LoginData(this);
        }

    }

}
