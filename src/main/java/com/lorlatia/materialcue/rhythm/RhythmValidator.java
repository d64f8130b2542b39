/*
 * Walks an overlay config line by line with the inflater's own VARIABLE_LINE and TOKEN patterns
 * and the LayerSpec table. Each problem becomes a ValidationError with character offsets into the
 * whole text instead of an exception. validate splits the text, and checkLine sends each line to
 * the variable check or the layer check. Both checks update the shared variables map and open
 * stack as they go, so the result depends on line order. Problems gather in the instance list and
 * are sorted by start offset at the end.
 */
package com.lorlatia.materialcue.rhythm;

import com.lorlatia.rhythm.RhythmOverlayInflater;
import com.lorlatia.rhythm.layer.LayerSpec;
import com.lorlatia.rhythm.layer.ValueKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Checks an overlay config for the editor against the layer table ({@link LayerSpec}), without
 * inflating it. Unlike the inflater it goes on after a problem and reports them all. Magic
 * variables count as present, as the overlay service inflates with them.
 */
public final class RhythmValidator {

    // Indexes into the string-array validation_errors
    private static final int UNKNOWN_LAYER_TYPE = 0;
    private static final int UNKNOWN_ARGUMENT = 1;
    private static final int MISSING_ARGUMENT = 2;
    private static final int INVALID_VALUE = 3;
    private static final int UNDEFINED_VARIABLE = 4;
    private static final int MALFORMED_VARIABLE_LINE = 5;
    private static final int NOT_IN_INSET = 6;
    private static final int REPEATED_ARGUMENT = 7;

    /**
     * Compares start only. Ties return 0, and Collections.sort is stable, so problems at the same
     * offset keep the order in which they were found.
     */
    private static final Comparator<ValidationError> TEXT_ORDER = new Comparator<ValidationError>() {
        @Override
        public int compare(ValidationError a, ValidationError b) {
            return a.start < b.start ? -1 : a.start == b.start ? 0 : 1;
        }
    };

    /**
     * The variables defined so far; a null value stands for a variable copied from an undefined
     * one, whose uses are not checked again.
     */
    private final Map<String, String> variables;

    /**
     * The lines that later, more indented lines may be nested in, innermost first.
     */
    private final Deque<OpenLine> open = new ArrayDeque<>();

    private final List<ValidationError> errors = new ArrayList<>();

    private RhythmValidator(Map<String, String> variables) {
        // Copied so that variable lines in the config never change the caller's map.
        this.variables = new HashMap<>(variables);
    }

    /**
     * @param variables the variables defined before the first line, keys starting with {@code @}
     * @return the errors and warnings in text order; empty when the config is clean
     */
    public static List<ValidationError> validate(String config, Map<String, String> variables) {
        RhythmValidator validator = new RhythmValidator(variables);
        int lineStart = 0;
        while (true) {
            int newline = config.indexOf('\n', lineStart);
            int lineEnd = newline < 0 ? config.length() : newline;
            // Strips a trailing '\r'. For "fill\r\nkeyline", newline is 5, the first line becomes
            // "fill" at offset 0, and the next line starts at offset 6.
            if (lineEnd > lineStart && config.charAt(lineEnd - 1) == '\r') {
                lineEnd--;
            }
            validator.checkLine(config.substring(lineStart, lineEnd), lineStart);
            // A config ending in a newline still yields a final empty line, which checkLine skips.
            if (newline < 0) {
                break;
            }
            lineStart = newline + 1;
        }
        // Errors for a whole line come before those for its tokens; the sort keeps the rest
        Collections.sort(validator.errors, TEXT_ORDER);
        return validator.errors;
    }

    private void checkLine(String line, int lineStart) {
        // Blank lines return before touching the open stack, so they do not end a nesting.
        if (line.trim().isEmpty()) {
            return;
        }
        // Only a '@' in the first column makes a variable line. An indented "@x" is read as a
        // layer line of type "@x".
        if (line.charAt(0) == '@') {
            checkVariableLine(line, lineStart);
        } else {
            checkLayerLine(line, lineStart);
        }
    }

    private void checkVariableLine(String line, int lineStart) {
        Matcher matcher = RhythmOverlayInflater.VARIABLE_LINE.matcher(line);
        if (!matcher.matches()) {
            // The whole line is marked, because a failed match gives no group offsets to point at.
            error(lineStart, lineStart + line.length(), MALFORMED_VARIABLE_LINE, line.trim());
            return;
        }
        String value = matcher.group(2);
        // References are resolved at definition time: @a=4dp, @b=@a, @a=8dp leaves @b at 4dp.
        // Copying an undefined variable stores null, so later uses of the new name are not
        // reported again.
        if (value.startsWith("@")) {
            if (!variables.containsKey(value)) {
                error(lineStart + matcher.start(2), lineStart + matcher.end(2), UNDEFINED_VARIABLE, value);
            }
            value = variables.get(value);
        }
        // Group 1 lacks the '@', so it is added back to match keys such as "@gap".
        variables.put("@" + matcher.group(1), value);
    }

    private void checkLayerLine(String line, int lineStart) {
        int lineEnd = lineStart + line.length();
        Matcher matcher = RhythmOverlayInflater.TOKEN.matcher(line);
        // The find always succeeds because blank lines were skipped. The first token's start is
        // the indent in characters, with a tab counting as one.
        matcher.find();
        int indent = matcher.start();
        String type = matcher.group();
        LayerSpec spec = LayerSpec.forType(type);

        // Example: after an inset at indent 0 and grid-lines at 2, a keyline at 2 pops grid-lines
        // and sits under the inset. A keyline at 4 would have grid-lines on top, which holds no
        // layers, so it is flagged.
        while (!open.isEmpty() && open.peek().indent >= indent) {
            open.pop();
        }
        if (indent > 0 && (open.isEmpty() || !open.peek().holdsLayers)) {
            error(lineStart, lineEnd, NOT_IN_INSET, type);
        }
        // Pushed even for an unknown type or a misplaced line, so the lines after it are judged
        // against it. An unknown type counts as holding no layers.
        open.push(new OpenLine(indent, spec != null && spec.holdsLayers));

        if (spec == null) {
            error(lineStart + matcher.start(), lineStart + matcher.end(), UNKNOWN_LAYER_TYPE, type);
            return;
        }

        List<Token> tokens = new ArrayList<>();
        // The last occurrence of each known key, the one that counts
        Map<String, Token> counted = new HashMap<>();
        while (matcher.find()) {
            Token token = new Token(matcher.group(), lineStart + matcher.start());
            tokens.add(token);
            // Only known keys enter counted; every unknown token gets its own warning.
            if (spec.argument(token.key) != null) {
                counted.put(token.key, token);
            }
        }
        for (Token token : tokens) {
            LayerSpec.Argument argument = spec.argument(token.key);
            if (argument == null) {
                warning(token.start, token.end, UNKNOWN_ARGUMENT, token.key);
            } else if (counted.get(token.key) != token) {
                warning(token.start, token.end, REPEATED_ARGUMENT, token.key);
            } else {
                checkValue(argument, token);
            }
        }
        for (LayerSpec.Argument argument : spec.arguments) {
            // Arguments given on the line were checked above, and flags are never filled from
            // magic variables.
            if (counted.containsKey(argument.name) || argument.kind == ValueKind.FLAG) {
                continue;
            }
            String magicVariable = spec.magicVariable(argument.name);
            if (variables.containsKey(magicVariable)) {
                String value = variables.get(magicVariable);
                // A null value was already reported where its variable was defined. The error
                // spans the whole line because no token supplied the value.
                if (value != null && !argument.kind.accepts(value)) {
                    error(lineStart, lineEnd, INVALID_VALUE, magicVariable + "=" + value);
                }
            } else if (argument.required) {
                error(lineStart, lineEnd, MISSING_ARGUMENT, argument.name);
            }
        }
    }

    private void checkValue(LayerSpec.Argument argument, Token token) {
        String value = token.value;
        if (value != null && value.startsWith("@")) {
            if (!variables.containsKey(value)) {
                // The span covers only the reference after '='. Token "gap=@g" at 10 ends at 16,
                // so the error spans 14 to 16.
                error(token.end - value.length(), token.end, UNDEFINED_VARIABLE, value);
                return;
            }
            value = variables.get(value);
            if (value == null) {
                // Copied from an undefined variable, which was already reported where it was
                // defined.
                return;
            }
        }
        if (!argument.kind.accepts(value)) {
            // The check runs on the resolved value, but the message shows the token as written.
            error(token.start, token.end, INVALID_VALUE, token.text);
        }
    }

    private void error(int start, int end, int messageIndex, String messageArg) {
        // Errors mark what the inflater would reject. Warnings mark tokens it ignores: unknown
        // keys and earlier repeats of a key.
        errors.add(new ValidationError(start, end, messageIndex, messageArg, true));
    }

    private void warning(int start, int end, int messageIndex, String messageArg) {
        errors.add(new ValidationError(start, end, messageIndex, messageArg, false));
    }

    /**
     * An argument token, {@code key=value} or a bare {@code key} (value null), at start in the
     * config.
     */
    private static final class Token {

        final String text;
        final String key;
        final String value;
        final int start;
        final int end;

        Token(String text, int start) {
            this.text = text;
            this.start = start;
            this.end = start + text.length();
            int equals = text.indexOf('=');
            // Split at the first '=', so "a=b=c" has key a and value b=c. This is the same split
            // the inflater uses.
            key = equals < 0 ? text : text.substring(0, equals);
            value = equals < 0 ? null : text.substring(equals + 1);
        }
    }

    /**
     * Only what nesting needs to know of a line: its indent and whether its type holds layers.
     */
    private static final class OpenLine {

        final int indent;
        final boolean holdsLayers;

        OpenLine(int indent, boolean holdsLayers) {
            this.indent = indent;
            this.holdsLayers = holdsLayers;
        }
    }
}
