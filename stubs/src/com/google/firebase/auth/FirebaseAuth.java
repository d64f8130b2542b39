// Stand-in for Firebase Auth's FirebaseAuth (not served here): holds the signed-in user and tells
// auth-state listeners, on the main thread, of the current state when they are added and of every
// change. Accounts live in memory in its backend `authApi` (com.google.android.gms.internal.AuthApi).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.AuthApi;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth(new FirebaseApp());

    public final FirebaseApp app;
    /** The backend keeping the accounts. */
    public final AuthApi authApi = new AuthApi();
    /**
     * Held only in memory, so a restart signs the user out; Firebase Auth keeps the signed-in user
     * across restarts.
     */
    private volatile FirebaseUser currentUser;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        // Any app but this one throws IllegalArgumentException here; Firebase Auth gives each app
        // its own instance.
        Preconditions.checkArgument(app == instance.app, "unknown FirebaseApp");
        return instance;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(Preconditions.checkNotNull(listener));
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
    public final class UserChangedCallback {

        public void onUserChanged(FirebaseUser user) {
            currentUser = user;
            for (AuthStateListener listener : listeners) {
                tell(listener);
            }
        }
    }
}
