// Stand-in for Firebase Auth's FirebaseAuth (not served here): holds the signed-in user and tells
// auth-state listeners, on the main thread, of the current state when they are added and of every
// change. Accounts live in memory in its backend `b_3` (com.google.android.gms.internal.b).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth(new FirebaseApp());

    /** The app. */
    public final FirebaseApp a;
    /** The backend keeping the accounts. */
    public final com.google.android.gms.internal.b b_3 = new com.google.android.gms.internal.b();
    /** The signed-in user, or null. */
    public volatile FirebaseUser c;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth(FirebaseApp app) {
        this.a = app;
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        com.google.android.gms.common.internal.b.b(app == instance.a, "unknown FirebaseApp");
        return instance;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(com.google.android.gms.common.internal.b.a(listener));
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Posts the current state to a listener that is still registered when the post runs. */
    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public interface AuthStateListener {

        void onAuthStateChanged(FirebaseAuth auth);
    }

    /** Given to the backend with each request: makes the user it ends with the signed-in user. */
    public final class b {

        public void onUserChanged(FirebaseUser user) {
            c = user;
            for (AuthStateListener listener : listeners) {
                tell(listener);
            }
        }
    }
}
