// Stand-in for Firebase Realtime Database's priority parsing (not served here): a(null) gives "no
// priority". The stand-in orders children by key only, so no other priority is accepted.
package com.google.android.gms.internal;

public final class el {

    private static final el NONE = new el();

    private el() {
    }

    public static el a(Object priority) {
        com.google.android.gms.common.internal.b.b(priority == null, "the stand-in database takes no priorities");
        return NONE;
    }
}
