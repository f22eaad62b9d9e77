/*
 * Stand-in for Google Sign-In's options: what the sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * This default requests neither email nor profile, while the real default asks for the user ID
     * and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    private final boolean email;
    private final boolean profile;
    private final String serverClientId;

    private GoogleSignInOptions(boolean email, boolean profile, String serverClientId) {
        this.email = email;
        this.profile = profile;
        this.serverClientId = serverClientId;
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions{email=" + email + ", profile=" + profile + ", serverClientId=" + serverClientId + "}";
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            profile = options.profile;
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        /** Like the real builder, an empty client id is refused. */
        public Builder requestServerAuthCode(String clientId) {
            if (clientId == null || clientId.isEmpty()) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            serverClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile, serverClientId);
        }
    }
}
