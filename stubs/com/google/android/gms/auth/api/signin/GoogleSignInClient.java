/*
 * Stand-in for Google Sign-In's client: hands out the sign-in Intent and signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("config", options.toString());
    }

    /**
     * This completes at once and clears nothing; the real call signs the user out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
