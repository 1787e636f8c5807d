/*
 * The Builder requires only the LoginState and takes the player id, verification and vendor name
 * through chainable with-methods, where a repeated call overwrites the earlier value. build passes
 * the builder to the private constructor, which copies all four fields. Later builder calls
 * therefore do not change a LoginInfo that is already built. toString prints all four fields,
 * including the verification's payload and signature.
 */
package com.talrator.mysdk.api.login;

import androidx.annotation.Nullable;

import com.talrator.mysdk.api.security.Verification;

/**
 * Immutable login state of the player, built only through Builder. Any field not set on the
 * builder stays null.
 */
public final class LoginInfo {

    /**
     * Not null-checked; it holds whatever state the builder was given, null included.
     */
    private final LoginState loginState;
    @Nullable
    private final String playerID;
    @Nullable
    private final Verification verification;
    @Nullable
    private final String vendorName;

    private LoginInfo(final Builder builder) {
        this.loginState = builder.loginState;
        this.playerID = builder.playerID;
        this.verification = builder.verification;
        this.vendorName = builder.vendorName;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    @Nullable
    public String getPlayerID() {
        return playerID;
    }

    /**
     * Only a login verified by the server carries a verification.
     */
    @Nullable
    public Verification getVerification() {
        return verification;
    }

    @Nullable
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public String toString() {
        return "LoginInfo{" +
                "loginState=" + loginState +
                ", playerID='" + playerID + '\'' +
                ", verification=" + verification +
                ", vendorName='" + vendorName + '\'' +
                '}';
    }

    public static final class Builder {

        private final LoginState loginState;
        private String playerID;
        private Verification verification;
        private String vendorName;

        /**
         * Only the state is required. For example, new Builder(LoginState.LOGGED_OUT).build()
         * yields a LoginInfo whose player id, verification and vendor name are all null.
         */
        public Builder(LoginState loginState) {
            this.loginState = loginState;
        }

        public Builder withPlayerID(String playerID) {
            this.playerID = playerID;
            return this;
        }

        public Builder withVerification(Verification verification) {
            this.verification = verification;
            return this;
        }

        public Builder withVendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        public LoginInfo build() {
            return new LoginInfo(this);
        }
    }
}
