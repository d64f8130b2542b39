// Stand-in for Play services' GoogleSignInResult (not served here): the status of a Google sign-in
// and, on success, the account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Has no isSuccess() here, unlike Play services' result, so check getStatus().isSuccess().
 */
public final class GoogleSignInResult {

    private final Status status;
    private final GoogleSignInAccount signInAccount;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.signInAccount = account;
    }

    public Status getStatus() {
        return status;
    }

    /** Null unless the sign-in succeeded. */
    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }
}
