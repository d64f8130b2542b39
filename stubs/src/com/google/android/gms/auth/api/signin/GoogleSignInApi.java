// Stand-in for Play services' GoogleSignInApi (not served here). The sign-in intent is addressed
// to Play services' sign-in screen by action; that screen hands the account back in the result
// intent as a string extra "com.google.android.gms.auth.extra.ID_TOKEN" (the account's ID token).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;

public final class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.extra.ID_TOKEN";
    private static final int SIGN_IN_FAILED = 12500;
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        Preconditions.checkNotNull(client);
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    /** A null data intent (the user backed out) or one without an ID token gives a failed status. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED), null);
        }
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null || idToken.isEmpty()) {
            return new GoogleSignInResult(new Status(SIGN_IN_FAILED), null);
        }
        return new GoogleSignInResult(new Status(0), new GoogleSignInAccount(idToken));
    }

    /** Signs the client out of its Google account; the stand-in keeps none, so this only logs. */
    public void signOut(GoogleApiClient client) {
        // Returns nothing and only logs here, whereas Play services' signOut returns a
        // PendingResult<Status> and clears the signed-in account.
        Preconditions.checkNotNull(client);
        Log.d("GoogleSignInStandIn", "Signed out of the Google account");
    }
}
