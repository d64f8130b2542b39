/*
 * Turns an overlay's text config into an inflated RhythmOverlay and memoizes the result by overlay
 * id in a single process-wide instance built on the application context. getRhythm first returns
 * any entry already stored for the id. Otherwise it rewrites the config line by line, appending
 * translucent colors to grid-lines, keyline and fill directives and moving the first ratio-keyline
 * into a 48dp inset at the end. It then inflates the result with DEFAULT_VARIABLES. If anything
 * throws, a fixed fallback rhythm is inflated once and reused, and either result is stored under
 * the id.
 */
package com.lorlatia.materialcue.rhythm;

import android.content.Context;
import android.graphics.Color;
import android.util.LongSparseArray;

import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.rhythm.RhythmOverlay;
import com.lorlatia.rhythm.RhythmOverlayInflater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caches inflated rhythms, as well as the default one
 */
public class OverlayRhythmCache {

    private static volatile OverlayRhythmCache instance;

    /**
     * Double-checked locking on the volatile field means only the first callers synchronize. The
     * local copy keeps later calls to one volatile read. The application context is taken so the
     * singleton does not hold on to whatever context was passed in.
     */
    public static OverlayRhythmCache getInstance(Context context) {
        OverlayRhythmCache localInstance = instance;
        if (localInstance == null) {
            synchronized (OverlayRhythmCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    RhythmOverlayInflater inflater = RhythmOverlayInflater.createDefault(context.getApplicationContext());
                    instance = localInstance = new OverlayRhythmCache(inflater);
                }
            }
        }
        return localInstance;
    }

    /**
     * Values for the @-variables supplied to every inflate call in getRhythm. They are filled once
     * at class load, and no code here changes them afterwards.
     */
    private static final Map<String, String> DEFAULT_VARIABLES;

    static {
        DEFAULT_VARIABLES = new HashMap<>(7);
        DEFAULT_VARIABLES.put("@content_margin", "72dp");
        DEFAULT_VARIABLES.put("@edge_margin", "16dp");
        DEFAULT_VARIABLES.put("@grid_lines_color", "#800091EA");
        DEFAULT_VARIABLES.put("@keyline_color", "#60F50057");
        DEFAULT_VARIABLES.put("@ratio_keyline_color", "#B03F51B5");
        DEFAULT_VARIABLES.put("@fill_color", "#400091EA");
        DEFAULT_VARIABLES.put("@keyline_thickness", "1dp");
    }

    public RhythmOverlayInflater rhythmInflater;
    public LongSparseArray<RhythmOverlay> rhythmsById;

    public RhythmOverlay currentRhythm;
    public RhythmOverlay addRhythm;
    private RhythmOverlay fallbackRhythm;

    /**
     * Matches the first run of non-whitespace, so a directive indented with spaces is still
     * recognized by its first word.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\S+");

    private OverlayRhythmCache(RhythmOverlayInflater rhythmInflater) {
        this.rhythmInflater = rhythmInflater;
        rhythmsById = new LongSparseArray<>(0);
    }

    /**
     * colorStart only affects the ratio-keyline text color, and only on the first call for an id.
     * While the entry stays in rhythmsById, later calls return the stored rhythm whatever
     * colorStart they pass.
     */
    public RhythmOverlay getRhythm(Overlay overlay, int colorStart) {
        RhythmOverlay rhythm = rhythmsById.get(overlay.id);
        if (rhythm != null) {
            return rhythm;
        }
        try {
            // Rewrite all `keyline` params to add some color :)
            String[] lines = overlay.config.split("\\r?\\n");
            List<String> linesToAdd = new ArrayList<>(lines.length + 1);
            String ratioKeyline = null;
            for (String line : lines) {
                // Skip empty lines
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Don't try to parse variables
                if (line.charAt(0) == '@') {
                    // The trim check above guarantees the line is non-empty, so charAt(0) cannot
                    // fail. Only lines whose very first character is '@' pass through here; an
                    // indented '@' line goes on to the token switch.
                    linesToAdd.add(line);
                    continue;
                }

                // Check what is the directive here and rewrite it if needed
                Matcher matcher = TOKEN_PATTERN.matcher(line);
                if (matcher.find()) {
                    switch (matcher.group()) {
                        case "grid-lines":
                            linesToAdd.add(line + " color=#80FFFFFF");
                            break;
                        case "keyline":
                            linesToAdd.add(line + " color=#80FFFFFF");
                            break;
                        case "fill":
                            linesToAdd.add(line + " color=#40FFFFFF");
                            break;
                        case "ratio-keyline":
                            if (ratioKeyline == null) {
                                // For example, "ratio-keyline ratio=16:9" becomes " ratio-keyline
                                // text=16:9 ratio=1:1 color=#B0FFFFFF text-color=#" followed by
                                // lowercase ARGB hex of colorStart. The leading space nests it
                                // under the inset line added later. Any further ratio-keyline
                                // lines are dropped, because this case adds nothing to linesToAdd.
                                ratioKeyline = " " + line.replace("ratio=", "text=") + " ratio=1:1 color=#B0FFFFFF text-color=#" + String.format("%02x%02x%02x%02x",
                                        Color.alpha(colorStart), Color.red(colorStart), Color.green(colorStart), Color.blue(colorStart));
                            }
                            break;
                        default:
                            linesToAdd.add(line);
                            break;
                    }
                } else {
                    linesToAdd.add(line);
                }
            }
            // Placing the inset and the saved ratio-keyline last puts them after every other
            // directive of the config.
            if (ratioKeyline != null) {
                linesToAdd.add("inset width=48dp height=48dp");
                linesToAdd.add(ratioKeyline);
            }

            rhythm = rhythmInflater.inflate(linesToAdd, DEFAULT_VARIABLES);
        } catch (Exception e) {
            // For now, display _something_
            if (fallbackRhythm == null) {
                // The fallback is inflated at most once per instance and shared by every overlay
                // that fails. If this inflate itself throws, the exception leaves getRhythm.
                fallbackRhythm = rhythmInflater.inflate(""
                        + "inset left=22dp width=4dp top=10dp height=20dp\n"
                        + " fill color=#C0FFFFFF\n"
                        + "inset left=22dp width=4dp top=34dp height=4dp\n"
                        + " fill color=#C0FFFFFF"
                );
            }
            rhythm = fallbackRhythm;
        }
        // The fallback is stored too, so a config that failed is not parsed again for the same id.
        rhythmsById.append(overlay.id, rhythm);

        return rhythm;
    }
}
