// Stand-in for Play services' GoogleSignInOptions (not served here): what a Google sign-in asks
// for (scopes, an ID token for a server client id).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInOptions {

    /** The email scope. */
    public static final Scope b_3 = new Scope("email");

    /** The default sign-in: the user's id and basic profile. */
    public static final GoogleSignInOptions d_3 =
            new GoogleSignInOptions(new HashSet<>(Arrays.asList(new Scope("openid"), new Scope("profile"))), false, null);

    private final Set<Scope> scopes;
    private final boolean idTokenRequested;
    private final String serverClientId;

    private GoogleSignInOptions(Set<Scope> scopes, boolean idTokenRequested, String serverClientId) {
        this.scopes = scopes;
        this.idTokenRequested = idTokenRequested;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {

        /** Requested scopes. */
        public Set<Scope> a = new HashSet<>();
        /** Whether an ID token is requested. */
        public boolean b_3;
        /** The server client id the ID token is for. */
        public String c;

        public Builder(GoogleSignInOptions options) {
            com.google.android.gms.common.internal.b.a(options);
            a.addAll(options.scopes);
            b_3 = options.idTokenRequested;
            c = options.serverClientId;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new HashSet<>(a), b_3, c);
        }
    }
}
