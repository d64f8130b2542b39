// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): one location's key
// (`reference.getKey()`) and value (`indexedNode.node.getValue()`) at the time it was read.
package com.google.firebase.database;

/**
 * Has no getKey or getValue; callers read public fields, while Firebase's DataSnapshot offers
 * those methods.
 */
public final class DataSnapshot {

    /** The data at the location. */
    public final IndexedNode indexedNode;
    public final DatabaseReference reference;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.reference = ref;
        this.indexedNode = new IndexedNode(new Node(value));
    }

    /** Holds the location's data node. */
    public static final class IndexedNode {

        public final Node node;

        IndexedNode(Node node) {
            this.node = node;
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
        public Object getValue() {
            return value;
        }
    }
}
