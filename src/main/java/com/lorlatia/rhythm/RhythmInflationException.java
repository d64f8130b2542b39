/*
 * An unchecked exception whose message joins the line number, the trimmed line and the problem.
 */
package com.lorlatia.rhythm;

/**
 * Thrown when a config cannot be inflated; the message names the line and the problem.
 */
public class RhythmInflationException extends RuntimeException {

    RhythmInflationException(int lineNumber, String line, String problem) {
        super("Line " + lineNumber + " \"" + line.trim() + "\": " + problem);
    }
}
