// Stand-in for Firebase Auth's FirebaseAuthException (not served here): an auth failure with its
// error code, e.g. "ERROR_USER_NOT_FOUND".
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    /** The error code. */
    public final String a;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.a = errorCode;
    }
}
