/*
 * Wraps a name-to-value map filled by the caller and hands out values cast to the types
 * ValueKind.parse produces. Absent names give null, and a typed getter called on an argument of
 * another kind fails with ClassCastException.
 */
package com.lorlatia.rhythm.layer;

import java.util.Map;

/**
 * The values of one layer line's arguments, keyed by argument name. Each value has the type that
 * its {@link ValueKind} parses to; an argument that was neither given nor defaulted is absent.
 */
public final class LayerArguments {

    private final Map<String, Object> values;

    public LayerArguments(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Whether the argument has a value; for a flag, whether it was given.
     */
    public boolean has(String name) {
        // Presence alone counts, so a flag is tested with has rather than read.
        return values.containsKey(name);
    }

    /**
     * A dimension in pixels or a ratio as width / height, or null when absent.
     */
    public Float getFloat(String name) {
        // The cast is not checked against the spec; callers must ask with the getter for the kind
        // the argument was declared with.
        return (Float) values.get(name);
    }

    /**
     * A color or an integer, or null when absent.
     */
    public Integer getInt(String name) {
        return (Integer) values.get(name);
    }

    public Edge getEdge(String name) {
        return (Edge) values.get(name);
    }

    public String getText(String name) {
        return (String) values.get(name);
    }
}
