/*
 * Inflates in one pass over the lines. Variable lines update a map of values. Each layer line is
 * split into tokens, its arguments are read and parsed into a Node, and the Node is attached to a
 * parent found by indentation. Only after every line is read does createLayers build the layers
 * bottom up through the registered factories, so each factory receives its children already made.
 * Registered factories and the magic-variable switch are instance state set before inflating;
 * values and the nesting stack are local to each call. The first problem ends the call.
 */
package com.lorlatia.rhythm;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lorlatia.rhythm.layer.Columns;
import com.lorlatia.rhythm.layer.Fill;
import com.lorlatia.rhythm.layer.GridLines;
import com.lorlatia.rhythm.layer.Inset;
import com.lorlatia.rhythm.layer.Keyline;
import com.lorlatia.rhythm.layer.Layer;
import com.lorlatia.rhythm.layer.LayerArguments;
import com.lorlatia.rhythm.layer.LayerFactory;
import com.lorlatia.rhythm.layer.LayerSpec;
import com.lorlatia.rhythm.layer.RatioKeyline;
import com.lorlatia.rhythm.layer.ValueKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns overlay configs into {@link RhythmOverlay}s, using a factory per layer type and the
 * arguments table in {@link LayerSpec}. Dimensions are converted with the context's display
 * metrics at the time of inflation.
 */
public class RhythmOverlayInflater {

    /**
     * A variable line, {@code @name=value}, with the name and the value as groups 1 and 2.
     */
    public static final Pattern VARIABLE_LINE = Pattern.compile("@(\\w+)=(\\S+)\\s*");

    /**
     * The tokens of a layer line: the layer type, then {@code key=value} or a bare flag.
     */
    public static final Pattern TOKEN = Pattern.compile("\\S+");

    private final Context context;
    private final Map<String, LayerFactory> factories = new HashMap<>();
    /**
     * False until withMagicVariables; nothing turns it off again.
     */
    private boolean magicVariables;

    public RhythmOverlayInflater(Context context) {
        this.context = context;
    }

    /**
     * An inflater with all six layer types and without magic variables.
     */
    public static RhythmOverlayInflater createDefault(Context context) {
        // Each registration looks its type up in LayerSpec, so this throws if any of the six types
        // has no arguments table.
        return new RhythmOverlayInflater(context)
                .registerFactory("grid-lines", new GridLines.Factory())
                .registerFactory("keyline", new Keyline.Factory())
                .registerFactory("ratio-keyline", new RatioKeyline.Factory())
                .registerFactory("fill", new Fill.Factory())
                .registerFactory("inset", new Inset.Factory())
                .registerFactory("columns", new Columns.Factory());
    }

    /**
     * Lets configs use the layer type, which must be one of {@link LayerSpec#ALL}.
     */
    public RhythmOverlayInflater registerFactory(String type, LayerFactory factory) {
        if (LayerSpec.forType(type) == null) {
            throw new IllegalArgumentException("No arguments table for layer type " + type);
        }
        // Registering the same type again replaces the earlier factory.
        factories.put(type, factory);
        return this;
    }

    /**
     * From now on an argument missing from a layer line is taken from the variable
     * {@code @<type>_<argument>} when it is defined (see {@link LayerSpec#magicVariable}), before
     * falling back to the default. Flags are never taken from variables.
     */
    public RhythmOverlayInflater withMagicVariables() {
        magicVariables = true;
        return this;
    }

    public RhythmOverlay inflate(String config) {
        return inflate(config, Collections.<String, String>emptyMap());
    }

    public RhythmOverlay inflate(String config, Map<String, String> variables) {
        // String.split drops trailing empty strings, which changes nothing here since blank lines
        // are skipped. Line numbers still match the text.
        return inflate(Arrays.asList(config.split("\\r?\\n")), variables);
    }

    /**
     * @param variables variables defined before the first line, keys starting with {@code @}
     * @throws RhythmInflationException naming the first line that cannot be inflated
     */
    public RhythmOverlay inflate(List<String> lines, Map<String, String> variables) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Copied so the caller's map stays untouched and variables defined in the config last only
        // for this call.
        Map<String, String> values = new HashMap<>(variables);
        List<Node> roots = new ArrayList<>();
        // The lines that later, more indented lines may be nested in, innermost first
        Deque<Node> open = new ArrayDeque<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineNumber = i + 1;
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.charAt(0) == '@') {
                Matcher matcher = VARIABLE_LINE.matcher(line);
                if (!matcher.matches()) {
                    throw new RhythmInflationException(lineNumber, line, "malformed variable line");
                }
                // References are resolved at definition time, so @b=@a keeps @a's value from that
                // moment, and an undefined reference throws here.
                values.put("@" + matcher.group(1), resolve(matcher.group(2), values, lineNumber, line));
                continue;
            }

            Matcher tokens = TOKEN.matcher(line);
            // The find always succeeds because blank lines were skipped.
            tokens.find();
            int indent = tokens.start();
            String type = tokens.group();
            // A type that has a LayerSpec but was never registered is rejected here as unknown.
            LayerFactory factory = factories.get(type);
            if (factory == null) {
                throw new RhythmInflationException(lineNumber, line, "unknown layer type " + type);
            }
            // The last of a repeated key counts; a bare token maps to null
            Map<String, String> given = new HashMap<>();
            while (tokens.find()) {
                String token = tokens.group();
                int equals = token.indexOf('=');
                if (equals < 0) {
                    given.put(token, null);
                } else {
                    given.put(token.substring(0, equals), token.substring(equals + 1));
                }
            }
            LayerSpec spec = LayerSpec.forType(type);
            // Arguments are read before nesting is checked, so a line with both kinds of problem
            // reports its argument problem.
            Node node = new Node(indent, spec, factory,
                    readArguments(spec, given, values, metrics, lineNumber, line));

            // Example: after an inset at indent 0 and fill at 2, a keyline at 2 pops fill and
            // joins the inset. A keyline at 4 finds fill on top and throws, since fill is not an
            // inset.
            while (!open.isEmpty() && open.peek().indent >= indent) {
                open.pop();
            }
            if (open.isEmpty()) {
                // An indented line with an empty stack has no parent, for example when the first
                // layer line is indented.
                if (indent > 0) {
                    throw new RhythmInflationException(lineNumber, line,
                            "indented with no inset above it");
                }
                roots.add(node);
            } else if (open.peek().spec.holdsLayers) {
                open.peek().children.add(node);
            } else {
                throw new RhythmInflationException(lineNumber, line,
                        "indented under a " + open.peek().spec.type + ", which is not an inset");
            }
            // Every placed line, even one that holds no layers, becomes the candidate parent for
            // the lines after it.
            open.push(node);
        }
        // Layers are built only after all lines parse, so no factory runs for a config that fails.
        return new RhythmOverlay(createLayers(roots));
    }

    /**
     * The value of each argument of spec: as given, else from its magic variable, else its
     * default. Unknown keys are ignored.
     */
    private LayerArguments readArguments(LayerSpec spec, Map<String, String> given,
            Map<String, String> variables, DisplayMetrics metrics, int lineNumber, String line) {
        Map<String, Object> arguments = new HashMap<>();
        for (LayerSpec.Argument argument : spec.arguments) {
            String value;
            // A value given on the line wins over a magic variable and a default. A bare token's
            // null value reaches parse without resolving.
            if (given.containsKey(argument.name)) {
                value = given.get(argument.name);
                if (value != null) {
                    value = resolve(value, variables, lineNumber, line);
                }
            } else if (argument.kind == ValueKind.FLAG) {
                continue;
            } else if (magicVariables && variables.containsKey(spec.magicVariable(argument.name))) {
                // Variable values were resolved when their line was read, so they are used without
                // another lookup.
                value = variables.get(spec.magicVariable(argument.name));
            } else if (argument.defaultValue != null) {
                // The default is checked before required, so a required argument that has a
                // default never throws.
                value = argument.defaultValue;
            } else if (argument.required) {
                throw new RhythmInflationException(lineNumber, line,
                        "missing required argument " + argument.name);
            } else {
                continue;
            }
            try {
                // NumberFormatException is an IllegalArgumentException, so number parse failures
                // are also reported with the line and argument.
                arguments.put(argument.name, argument.kind.parse(value, metrics));
            } catch (IllegalArgumentException e) {
                throw new RhythmInflationException(lineNumber, line,
                        "invalid value for " + argument.name + ": " + e.getMessage());
            }
        }
        return new LayerArguments(arguments);
    }

    /**
     * The value itself, or for {@code @name} the variable's current value.
     */
    private static String resolve(String value, Map<String, String> variables, int lineNumber,
            String line) {
        // Only a leading '@' marks a reference: "8dp" comes back as is, and "@gap" is looked up.
        if (!value.startsWith("@")) {
            return value;
        }
        if (!variables.containsKey(value)) {
            throw new RhythmInflationException(lineNumber, line, "undefined variable " + value);
        }
        // Stored values are already resolved, so a single lookup is enough and no chain is
        // followed.
        return variables.get(value);
    }

    /**
     * Recurses as deep as the nesting: children are built before their parent's factory call, and
     * a leaf passes an empty list.
     */
    private static List<Layer> createLayers(List<Node> nodes) {
        List<Layer> layers = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            layers.add(node.factory.create(node.arguments, createLayers(node.children)));
        }
        return layers;
    }

    /**
     * A layer line, read but not yet made into a layer.
     */
    private static final class Node {

        final int indent;
        final LayerSpec spec;
        final LayerFactory factory;
        final LayerArguments arguments;
        /**
         * Filled while later lines are read, and only for nodes whose type holds layers.
         */
        final List<Node> children = new ArrayList<>();

        Node(int indent, LayerSpec spec, LayerFactory factory, LayerArguments arguments) {
            this.indent = indent;
            this.spec = spec;
            this.factory = factory;
            this.arguments = arguments;
        }
    }
}
