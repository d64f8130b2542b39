// Stand-in for Play services' GoogleSignInResult (not served here): the status of a Google sign-in
// and, on success, the account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {

    public final Status a;
    /** Null unless the sign-in succeeded. */
    public final GoogleSignInAccount b;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.a = status;
        this.b = account;
    }
}
