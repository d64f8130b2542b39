// Stand-in for Firebase Auth's FirebaseUser (not served here): a snapshot of one account as it was
// when signed in, created or linked.
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Final, with only uid, email and providers; Firebase Auth's FirebaseUser is abstract and also has
 * getDisplayName.
 */
public final class FirebaseUser {

    private final FirebaseApp app;
    private final String uid;
    private final String email;
    private final List<String> providers;

    public FirebaseUser(FirebaseApp app, String uid, String email, List<String> providers) {
        this.app = app;
        this.uid = uid;
        this.email = email;
        this.providers = Collections.unmodifiableList(new ArrayList<>(providers));
    }

    public String getUid() {
        return uid;
    }

    /** Null when the account has none. */
    public String getEmail() {
        return email;
    }

    public FirebaseApp getApp() {
        return app;
    }

    /** The linked provider ids, e.g. "password", "google.com". */
    public List<String> getProviders() {
        return providers;
    }
}
