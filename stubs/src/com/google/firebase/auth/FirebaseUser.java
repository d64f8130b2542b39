// Stand-in for Firebase Auth's FirebaseUser (not served here): a snapshot of one account as it was
// when signed in, created or linked.
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    /** The user id. */
    public String a() {
        return uid;
    }

    /** The email, or null when the account has none. */
    public String e() {
        return email;
    }

    /** The app the user belongs to. */
    public FirebaseApp g() {
        return app;
    }

    /** The linked provider ids, e.g. "password", "google.com". */
    public List<String> i() {
        return providers;
    }
}
