// Stand-in for Play services' common precondition checks (not served here): a(x) rejects null,
// b(condition, message) rejects a false argument condition.
package com.google.android.gms.common.internal;

public final class b {

    private b() {
    }

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static void b(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }
}
