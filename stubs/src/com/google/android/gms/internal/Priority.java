// Stand-in for Firebase Realtime Database's priority parsing (not served here): parse(null) gives
// "no priority". The stand-in orders children by key only, so no other priority is accepted.
package com.google.android.gms.internal;

import com.google.android.gms.common.internal.Preconditions;

public final class Priority {

    private static final Priority NONE = new Priority();

    private Priority() {
    }

    public static Priority parse(Object priority) {
        // Throws on any non-null priority here, unlike Firebase Realtime Database, which accepts
        // string and number priorities.
        Preconditions.checkArgument(priority == null, "the stand-in database takes no priorities");
        return NONE;
    }
}
