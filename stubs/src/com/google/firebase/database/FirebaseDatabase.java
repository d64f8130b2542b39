// Stand-in for Firebase Realtime Database (not served here): a small in-process tree of values by
// path, with pushed keys in creation order and child listeners told on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Entry root = new Entry();
    /** Child listeners by path. */
    private final Map<String, List<ChildEventListener>> listeners = new HashMap<>();

    private long lastPushMillis;
    private int pushCounter;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The location at a slash-separated path, e.g. "/sessions-v1/uid/queue". */
    public DatabaseReference getReference(String path) {
        // Keys go unchecked here; Firebase throws DatabaseException for paths containing '.', '#',
        // '$', '[' or ']'.
        StringBuilder normalized = new StringBuilder();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                normalized.append(normalized.length() == 0 ? "" : "/").append(key);
            }
        }
        return new DatabaseReference(this, normalized.toString());
    }

    static String child(String path, String key) {
        return path.isEmpty() ? key : path + "/" + key;
    }

    /**
     * A push key: the clock in milliseconds (15 digits) and a counter within that millisecond
     * (4 digits), so keys sort in creation order, also after a restart.
     */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushMillis) {
            lastPushMillis = now;
            pushCounter = 0;
        } else if (++pushCounter > 9999) {
            lastPushMillis++;
            pushCounter = 0;
        }
        // Digits only, with no random tail, unlike Firebase's 20-character keys, so two processes
        // pushing in one millisecond get equal keys.
        return String.format(Locale.US, "%015d%04d", lastPushMillis, pushCounter);
    }

    synchronized void set(String path, Object value) {
        List<String> added = new ArrayList<>();
        Entry entry = root;
        String walked = "";
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                // A location with children holds no value of its own.
                entry.value = null;
                Entry next = entry.children.get(key);
                walked = child(walked, key);
                if (next == null) {
                    next = new Entry();
                    entry.children.put(key, next);
                    added.add(walked);
                }
                entry = next;
            }
        }
        // Null is stored as a value and the location kept; in Firebase, setting null deletes it.
        entry.value = value;
        entry.children.clear();
        // Only newly created locations are told; changed or removed children are not, where
        // Firebase fires onChildChanged or onChildRemoved.
        for (String addedPath : added) {
            int slash = addedPath.lastIndexOf('/');
            String parent = slash < 0 ? "" : addedPath.substring(0, slash);
            List<ChildEventListener> parentListeners = listeners.get(parent);
            if (parentListeners != null) {
                DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, addedPath), valueAt(addedPath));
                for (ChildEventListener listener : parentListeners) {
                    deliver(parent, listener, snapshot);
                }
            }
        }
    }

    /** Registers a child listener and posts the existing children to it in key order. */
    synchronized void addListener(String path, ChildEventListener listener) {
        List<ChildEventListener> pathListeners = listeners.get(path);
        if (pathListeners == null) {
            pathListeners = new ArrayList<>();
            listeners.put(path, pathListeners);
        }
        pathListeners.add(listener);
        Entry entry = find(path);
        if (entry != null) {
            for (Map.Entry<String, Entry> child : entry.children.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, child(path, child.getKey())),
                        child.getValue().value());
                deliver(path, listener, snapshot);
            }
        }
    }

    synchronized void removeListener(String path, ChildEventListener listener) {
        List<ChildEventListener> pathListeners = listeners.get(path);
        if (pathListeners != null) {
            pathListeners.remove(listener);
        }
    }

    /** Posts a snapshot to a listener that is still registered at the path when the post runs. */
    private void deliver(final String path, final ChildEventListener listener, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (FirebaseDatabase.this) {
                    List<ChildEventListener> pathListeners = listeners.get(path);
                    registered = pathListeners != null && pathListeners.contains(listener);
                }
                if (registered) {
                    listener.onChildAdded(snapshot);
                }
            }
        });
    }

    private Entry find(String path) {
        Entry entry = root;
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                entry = entry.children.get(key);
                if (entry == null) {
                    return null;
                }
            }
        }
        return entry;
    }

    private Object valueAt(String path) {
        Entry entry = find(path);
        return entry == null ? null : entry.value();
    }

    /** One location: a value, or children in key order. */
    private static final class Entry {

        Object value;
        /**
         * Keys sort as plain strings, so "10" precedes "9"; Firebase puts integer keys first, in
         * numeric order.
         */
        final TreeMap<String, Entry> children = new TreeMap<>();

        Object value() {
            if (children.isEmpty()) {
                return value;
            }
            Map<String, Object> values = new TreeMap<>();
            for (Map.Entry<String, Entry> child : children.entrySet()) {
                values.put(child.getKey(), child.getValue().value());
            }
            return values;
        }
    }
}
