// Stand-in for Play services' GoogleSignInOptions (not served here): what a Google sign-in asks
// for (scopes, an ID token for a server client id).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInOptions {

    public static final Scope SCOPE_EMAIL = new Scope("email");

    /** The default sign-in: the user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new HashSet<>(Arrays.asList(new Scope("openid"), new Scope("profile"))), false, null);

    private final Set<Scope> scopes;
    private final boolean idTokenRequested;
    private final String serverClientId;

    private GoogleSignInOptions(Set<Scope> scopes, boolean idTokenRequested, String serverClientId) {
        this.scopes = scopes;
        this.idTokenRequested = idTokenRequested;
        this.serverClientId = serverClientId;
    }

    /**
     * Options are set through public fields here, while Play services' builder offers
     * requestIdToken, requestEmail and requestScopes methods instead.
     */
    public static final class Builder {

        public Set<Scope> scopes = new HashSet<>();
        public boolean idTokenRequested;
        /** The server client id the ID token is for. */
        public String serverClientId;

        public Builder(GoogleSignInOptions options) {
            Preconditions.checkNotNull(options);
            scopes.addAll(options.scopes);
            idTokenRequested = options.idTokenRequested;
            serverClientId = options.serverClientId;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new HashSet<>(scopes), idTokenRequested, serverClientId);
        }
    }
}
