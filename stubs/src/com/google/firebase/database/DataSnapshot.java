// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): one location's key
// (`b.b()`) and value (`a.b.a()`) at the time it was read.
package com.google.firebase.database;

public final class DataSnapshot {

    /** The data at the location. */
    public final Indexed a;
    /** The location. */
    public final DatabaseReference b;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.b = ref;
        this.a = new Indexed(new Node(value));
    }

    /** Holds the location's data node. */
    public static final class Indexed {

        public final Node b;

        Indexed(Node node) {
            this.b = node;
        }
    }

    /** The location's data. */
    public static final class Node {

        private final Object value;

        Node(Object value) {
            this.value = value;
        }

        /**
         * The value as stored: the object that was set, or for a location with children a map of
         * child keys (in key order) to their values.
         */
        public Object a() {
            return value;
        }
    }
}
