/*
 * Opens a raw resource by id through the context's resources, decodes it as UTF-8 and collects it
 * line by line into a list. A read failure becomes an IllegalStateException carrying the resource
 * id and cause, and the reader is closed afterwards whenever it was opened.
 */
package com.lorlatia.rhythm.internal;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads raw resources.
 */
public final class RawResources {

    private RawResources() {
    }

    /**
     * The lines of a UTF-8 raw resource, without their line ends.
     *
     * @throws IllegalStateException when the resource cannot be read
     */
    public static List<String> readLines(Context context, int rawId) {
        List<String> lines = new ArrayList<>();
        // Declared before the try so the finally block can reach it; it stays null when opening
        // the resource fails, and the close is then skipped.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(rawId), "UTF-8"));
            String line;
            // readLine strips a trailing \n, \r or \r\n and returns null at the end, so an empty
            // resource gives an empty list.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read raw resource " + rawId, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    // Everything needed was read
                }
            }
        }
        return lines;
    }
}
