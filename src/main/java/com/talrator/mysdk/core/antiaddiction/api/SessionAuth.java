/*
 * Immutable session-authentication input: a provider name plus nested AuthParams holding a player
 * ID, an app value and a pw value. The offline service accepts it but reads none of its fields,
 * and uses the logged-in player's ID instead. toString nests AuthParams.toString, which prints all
 * three values.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class SessionAuth {
    private final String provider;
    private final AuthParams params;

    public SessionAuth(String provider, AuthParams params) {
        this.provider = provider;
        this.params = params;
    }

    public String getProvider() {
        return provider;
    }

    public AuthParams getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "SessionInit{" +
                "provider='" + provider + '\'' +
                ", params=" + params +
                '}';
    }

    /**
     * Plain holder of three strings; nothing here validates or transforms them.
     */
    public static class AuthParams {
        private final String playerId;
        private final String app;
        private final String pw;

        public AuthParams(String playerId, String app, String pw) {
            this.playerId = playerId;
            this.app = app;
            this.pw = pw;
        }

        public String getPlayerId() {
            return playerId;
        }

        public String getApp() {
            return app;
        }

        public String getPw() {
            return pw;
        }

        @Override
        public String toString() {
            return "AuthParams{" +
                    "playerId='" + playerId + '\'' +
                    ", app='" + app + '\'' +
                    ", pw='" + pw + '\'' +
                    '}';
        }
    }
}
