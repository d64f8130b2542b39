// Stand-in for Firebase Auth's AuthCredential (not served here): proof of identity for one sign-in
// provider.
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }

    /** The provider id, e.g. "password" or "google.com". */
    public abstract String getProvider();
}
