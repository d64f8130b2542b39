// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a location in the
// in-process database.
package com.google.firebase.database;

import com.google.android.gms.internal.el;

public final class DatabaseReference {

    private final FirebaseDatabase database;
    /** Slash-separated keys from the root, without leading or trailing slash; "" is the root. */
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** Push: a new child whose key sorts after every key pushed before it. */
    public DatabaseReference a() {
        return new DatabaseReference(database, FirebaseDatabase.child(path, database.nextPushKey()));
    }

    /** The last key of the location, or null for the root. */
    public String b() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Sets the value; it is stored and read back as the same object. */
    public void a(Object value, el priority) {
        com.google.android.gms.common.internal.b.a(priority);
        database.set(path, value);
    }

    /** Adds a child listener. */
    public void a(a listener) {
        database.addListener(path, com.google.android.gms.common.internal.b.a(listener));
    }

    /** Removes a child listener. */
    public void b(a listener) {
        database.removeListener(path, listener);
    }
}
