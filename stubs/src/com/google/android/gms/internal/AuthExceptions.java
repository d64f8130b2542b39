// Stand-in for Firebase Auth's status-to-exception mapping (not served here): turns an auth Status
// code into a FirebaseAuthException with its error code.
package com.google.android.gms.internal;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;

/**
 * Maps an auth Status code to a FirebaseAuthException with an error code string; six codes get
 * named errors, one as the weak-password subclass, and any other code gives ERROR_INTERNAL_ERROR.
 */
public final class AuthExceptions {

    private AuthExceptions() {
    }

    public static FirebaseAuthException fromStatus(Status status) {
        switch (status.getStatusCode()) {
            case 17007:
                return new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "This email address already belongs to another account.");
            case 17009:
                return new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is wrong.");
            case 17011:
                return new FirebaseAuthException("ERROR_USER_NOT_FOUND", "No account has this email address.");
            case 17015:
                return new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                        "This sign-in method is already linked to the account.");
            case 17025:
                return new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential already belongs to another account.");
            case 17026:
                return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                        "The password must have at least 6 characters.");
            default:
                return new FirebaseAuthException("ERROR_INTERNAL_ERROR", "Auth failed: " + status);
        }
    }
}
