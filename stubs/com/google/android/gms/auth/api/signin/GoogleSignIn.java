/*
 * Stand-in for Google Sign-In's entry point. The sign-in screen is not here: the result Intent that
 * comes back to onActivityResult carries the chosen account (EXTRA_ACCOUNT) or none (cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Extra of the result Intent holding the signed-in GoogleSignInAccount. */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** Status code of a sign-in that ended without an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Object account = data == null ? null : data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account instanceof GoogleSignInAccount) {
            return Tasks.forResult((GoogleSignInAccount) account);
        }
        return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign in cancelled, no account"));
    }
}
