// Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException (not served here): the password
// is too short (code "ERROR_WEAK_PASSWORD").
package com.google.firebase.auth;

/**
 * Lacks getReason, which Firebase's class has.
 */
public final class FirebaseAuthWeakPasswordException extends FirebaseAuthException {

    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
