// Stand-in for Play services' GoogleSignInAccount (not served here): the Google account handed
// back by the sign-in screen.
package com.google.android.gms.auth.api.signin;

/**
 * Carries only the ID token here, while Play services' account also gives the email, id and
 * profile.
 */
public final class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /** The ID token to give to Firebase Auth. */
    public String getIdToken() {
        return idToken;
    }
}
