// Stand-in for Firebase Auth's Google credential (not served here): a Google account's ID token.
package com.google.firebase.auth;

public final class h extends AuthCredential {

    public final String idToken;

    public h(String idToken) {
        this.idToken = com.google.android.gms.common.internal.b.a(idToken);
    }

    @Override
    public String a() {
        return "google.com";
    }
}
