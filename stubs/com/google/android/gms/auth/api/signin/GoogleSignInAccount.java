/*
 * Stand-in for Google Sign-In's account: the signed-in Google user.
 */
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * The class is Serializable so it can travel in the result Intent; the real class is Parcelable.
 */
public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
