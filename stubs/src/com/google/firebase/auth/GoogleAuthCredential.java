// Stand-in for Firebase Auth's Google credential (not served here): a Google account's ID token.
package com.google.firebase.auth;

import com.google.android.gms.common.internal.Preconditions;

public final class GoogleAuthCredential extends AuthCredential {

    public final String idToken;

    public GoogleAuthCredential(String idToken) {
        this.idToken = Preconditions.checkNotNull(idToken);
    }

    @Override
    public String getProvider() {
        return "google.com";
    }
}
