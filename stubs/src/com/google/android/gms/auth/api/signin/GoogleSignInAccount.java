// Stand-in for Play services' GoogleSignInAccount (not served here): the Google account handed
// back by the sign-in screen.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    /** The ID token to give to Firebase Auth. */
    public final String d;

    GoogleSignInAccount(String idToken) {
        this.d = idToken;
    }
}
