// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a location in the
// in-process database.
package com.google.firebase.database;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.Priority;

public final class DatabaseReference {

    private final FirebaseDatabase database;
    /** Slash-separated keys from the root, without leading or trailing slash; "" is the root. */
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return new DatabaseReference(database, FirebaseDatabase.child(path, database.nextPushKey()));
    }

    /** The last key of the location, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Sets the value; it is stored and read back as the same object. */
    public void setValue(Object value, Priority priority) {
        // The priority must be non-null here yet is ignored, and nothing is returned; Firebase
        // stores it and returns a Task.
        Preconditions.checkNotNull(priority);
        database.set(path, value);
    }

    public void addChildEventListener(ChildEventListener listener) {
        database.addListener(path, Preconditions.checkNotNull(listener));
    }

    public void removeChildEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }
}
