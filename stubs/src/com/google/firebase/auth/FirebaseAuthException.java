// Stand-in for Firebase Auth's FirebaseAuthException (not served here): an auth failure with its
// error code, e.g. "ERROR_USER_NOT_FOUND".
package com.google.firebase.auth;

/**
 * Extends Exception directly; Firebase's extends FirebaseException.
 */
public class FirebaseAuthException extends Exception {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
