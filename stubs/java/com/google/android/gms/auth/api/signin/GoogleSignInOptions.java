/** Stand-in for Google sign-in's options: records what the sign-in asks for. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * This default asks for nothing (no id, email, profile or ID token), unlike Google sign-in's
     * DEFAULT_SIGN_IN, which requests the user's id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, false, false);

    final String serverClientId;
    final boolean requestId;
    final boolean requestEmail;
    final boolean requestProfile;

    private GoogleSignInOptions(String serverClientId, boolean requestId, boolean requestEmail, boolean requestProfile) {
        this.serverClientId = serverClientId;
        this.requestId = requestId;
        this.requestEmail = requestEmail;
        this.requestProfile = requestProfile;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean requestId;
        private boolean requestEmail;
        private boolean requestProfile;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.requestId = options.requestId;
            this.requestEmail = options.requestEmail;
            this.requestProfile = options.requestProfile;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestId() {
            this.requestId = true;
            return this;
        }

        public Builder requestEmail() {
            this.requestEmail = true;
            return this;
        }

        public Builder requestProfile() {
            this.requestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, requestId, requestEmail, requestProfile);
        }
    }
}
