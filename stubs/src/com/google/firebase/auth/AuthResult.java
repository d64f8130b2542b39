// Stand-in for Firebase Auth's AuthResult (not served here): the user a sign-in, account creation
// or link ended with.
package com.google.firebase.auth;

/**
 * A final class here; in Firebase Auth, AuthResult is an interface.
 */
public final class AuthResult {

    private final FirebaseUser user;

    public AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
