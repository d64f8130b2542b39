// Stand-in for Firebase Realtime Database's child listener (not served here): told of each child
// of a location, existing ones first in key order, then each one added.
package com.google.firebase.database;

/**
 * Only onChildAdded; Firebase's also has changed, removed, moved and cancelled callbacks.
 */
public interface ChildEventListener {

    /** A child was added. */
    void onChildAdded(DataSnapshot snapshot);
}
