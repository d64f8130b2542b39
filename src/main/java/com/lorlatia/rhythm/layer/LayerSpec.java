/*
 * Holds the fixed list of layer types, each with its ordered arguments, and looks them up by type
 * name and by argument name. Arguments are built through required, optional or flag, which set the
 * required bit and the default together, so a required argument or a flag never carries a default.
 * Defaults are config text, parsed later by the argument's ValueKind like any written value. Code
 * that fills in missing arguments can also ask a type for the name of its magic variable.
 */
package com.lorlatia.rhythm.layer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The table of layer types and their arguments: name, kind, whether required, and default. The
 * inflater reads values and defaults from it, and the editor's validator checks configs against it.
 */
public final class LayerSpec {

    /**
     * One argument of a layer type.
     */
    public static final class Argument {

        /**
         * The name written before = in a config, matched exactly by argument(name).
         */
        public final String name;
        /**
         * Decides how the written text is parsed and which object type LayerArguments hands out
         * for it.
         */
        public final ValueKind kind;
        /**
         * True only for arguments made by required.
         */
        public final boolean required;

        /**
         * The value used when the line leaves the argument out, written as in a config; null
         * when the argument then has no value (or is required, or is a flag).
         */
        public final String defaultValue;

        Argument(String name, ValueKind kind, boolean required, String defaultValue) {
            this.name = name;
            this.kind = kind;
            this.required = required;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * The list order is the search order of forType, and each type name appears once, so the first
     * match is the only one. Color defaults are in the hex form Color.parseColor reads. A null
     * default (limit, text and all of inset's) leaves the argument absent, which factories read as
     * unset. Grid lines default to 1px thickness, while both keylines default to 1dp.
     */
    public static final List<LayerSpec> ALL = Collections.unmodifiableList(Arrays.asList(
            new LayerSpec("grid-lines", false,
                    required("step", ValueKind.POSITIVE_DIMENSION),
                    optional("from", ValueKind.EDGE, "top"),
                    optional("thickness", ValueKind.DIMENSION, "1px"),
                    optional("color", ValueKind.COLOR, "#800091EA"),
                    optional("offset", ValueKind.DIMENSION, "0"),
                    optional("limit", ValueKind.INTEGER, null),
                    flag("outside")),
            new LayerSpec("keyline", false,
                    required("distance", ValueKind.DIMENSION),
                    optional("from", ValueKind.EDGE, "left"),
                    optional("thickness", ValueKind.DIMENSION, "1dp"),
                    optional("color", ValueKind.COLOR, "#60F50057"),
                    flag("outside")),
            new LayerSpec("ratio-keyline", false,
                    required("ratio", ValueKind.RATIO),
                    optional("from", ValueKind.EDGE, "top"),
                    optional("thickness", ValueKind.DIMENSION, "1dp"),
                    optional("color", ValueKind.COLOR, "#B03F51B5"),
                    optional("text", ValueKind.TEXT, null),
                    optional("text-color", ValueKind.COLOR, "#FFFFFFFF"),
                    flag("outside")),
            new LayerSpec("fill", false,
                    optional("color", ValueKind.COLOR, "#400091EA")),
            new LayerSpec("inset", true,
                    optional("left", ValueKind.DIMENSION, null),
                    optional("top", ValueKind.DIMENSION, null),
                    optional("right", ValueKind.DIMENSION, null),
                    optional("bottom", ValueKind.DIMENSION, null),
                    optional("width", ValueKind.DIMENSION, null),
                    optional("height", ValueKind.DIMENSION, null),
                    flag("no-clip"),
                    flag("clip-only")),
            new LayerSpec("columns", false,
                    required("count", ValueKind.POSITIVE_INTEGER),
                    optional("gutter", ValueKind.DIMENSION, "0"),
                    optional("color", ValueKind.COLOR, "#400091EA"))));

    /**
     * The word that begins a layer line, e.g. grid-lines.
     */
    public final String type;

    /**
     * Whether lines indented under a line of this type are nested in it (only {@code inset}).
     */
    public final boolean holdsLayers;

    /**
     * Kept in declaration order and wrapped so callers cannot change it.
     */
    public final List<Argument> arguments;

    private LayerSpec(String type, boolean holdsLayers, Argument... arguments) {
        this.type = type;
        this.holdsLayers = holdsLayers;
        // Arrays.asList wraps the varargs array without copying, and the unmodifiable view keeps
        // callers from changing the list.
        this.arguments = Collections.unmodifiableList(Arrays.asList(arguments));
    }

    /**
     * The spec of a layer type, or null for an unknown type.
     */
    public static LayerSpec forType(String type) {
        // Linear scan of the six entries; a null or unknown type name gives null, so callers must
        // check before using the spec.
        for (LayerSpec spec : ALL) {
            if (spec.type.equals(type)) {
                return spec;
            }
        }
        return null;
    }

    /**
     * The argument of this type with that name, or null.
     */
    public Argument argument(String name) {
        // Looks only at this type's arguments, so a name that exists on another type is not found
        // here.
        for (Argument argument : arguments) {
            if (argument.name.equals(name)) {
                return argument;
            }
        }
        return null;
    }

    /**
     * The variable that supplies a missing argument when magic variables are on:
     * {@code @<type>_<argument>} with dashes turned into underscores, e.g.
     * {@code @grid_lines_color}.
     */
    public String magicVariable(String argument) {
        // The replace runs over the whole string, so dashes in both the type and the argument
        // become underscores: ratio-keyline with text-color gives @ratio_keyline_text_color.
        return ("@" + type + "_" + argument).replace('-', '_');
    }

    /**
     * A required argument has no default; the line must give it.
     */
    private static Argument required(String name, ValueKind kind) {
        return new Argument(name, kind, true, null);
    }

    private static Argument optional(String name, ValueKind kind, String defaultValue) {
        return new Argument(name, kind, false, defaultValue);
    }

    /**
     * A flag parses to Boolean.TRUE when written and is absent otherwise, so it needs no default.
     */
    private static Argument flag(String name) {
        return new Argument(name, ValueKind.FLAG, false, null);
    }
}
