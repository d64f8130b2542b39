/*
 * Pins RhythmValidator's reports as compact strings of message index, argument, character range
 * and severity. entry computes each expected range from the first occurrence of a snippet in the
 * config. describe formats the actual errors the same way. The assertions therefore compare
 * ordered lists, and any change in count, order, offsets or severity fails them.
 */
package com.lorlatia.materialcue.rhythm;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RhythmValidatorTest {

    /**
     * What Preferences.putDesignSettings gives the editor by default.
     */
    private static final Map<String, String> EDITOR_VARIABLES = new HashMap<>();

    static {
        // The clean config refers to @content_margin and @edge_margin, so removing either entry
        // here would make it report errors.
        EDITOR_VARIABLES.put("@edge_margin", "16dp");
        EDITOR_VARIABLES.put("@content_margin", "72dp");
        EDITOR_VARIABLES.put("@keyline_thickness", "1dp");
        EDITOR_VARIABLES.put("@grid_lines_color", "#800091EA");
        EDITOR_VARIABLES.put("@keyline_color", "#60F50057");
        EDITOR_VARIABLES.put("@ratio_keyline_color", "#B03F51B5");
        EDITOR_VARIABLES.put("@fill_color", "#400091EA");
    }

    @Test
    public void cleanConfigHasNoErrors() {
        // Mixes \r\n and \n line endings, blank and whitespace-only lines, indented lines,
        // variable definitions and references, and flag words; none of this may produce a report.
        String config = "@gap=@content_margin\r\n"
                + "@grid_lines_step=4dp\r\n"
                + "grid-lines from=bottom limit=4 outside\r\n"
                + "\r\n   \n"
                + "inset left=@edge_margin width=200dp no-clip\n"
                + "  columns count=4 gutter=8dp\n"
                + " inset top=8dp clip-only\n"
                + "    fill color=red\n"
                + "keyline distance=@gap from=right color=#ff0000\n"
                + "ratio-keyline ratio=16:9 text=16:9 text-color=white\n";
        assertEquals(new ArrayList<String>(), describe(RhythmValidator.validate(config, EDITOR_VARIABLES)));
    }

    @Test
    public void eachProblemIsReportedOnItsTokenInTextOrder() {
        String config = "@c 5\n"
                + "@b=@zz\n"
                + "wobble x=1\n"
                + " fill\n"
                + "keyline from=top shade=3 from=left\n"
                + "grid-lines step=0 color=@b limit=@nope\n"
                + "@columns_color=nope\n"
                + "columns count=2";
        // Worked offset: the first three lines take 5, 7 and 11 characters, so " fill" starts at
        // 23 and is expected as 6 fill 23..28 error, with the leading space inside the range. The
        // keyline line gives three reports in a row: an error over the whole line carrying
        // distance, then warnings on from=top and shade=3.
        assertEquals(Arrays.asList(
                entry(5, "@c 5", config, "@c 5", true),
                entry(4, "@zz", config, "@zz", true),
                entry(0, "wobble", config, "wobble", true),
                entry(6, "fill", config, " fill", true),
                entry(2, "distance", config, "keyline from=top shade=3 from=left", true),
                entry(7, "from", config, "from=top", false),
                entry(1, "shade", config, "shade=3", false),
                entry(3, "step=0", config, "step=0", true),
                entry(4, "@nope", config, "@nope", true),
                entry(3, "@columns_color=nope", config, "columns count=2", true)),
                describe(RhythmValidator.validate(config, EDITOR_VARIABLES)));

        // On its own the same line gives 0..5, so ranges count from the start of the text passed
        // in and still include the leading space.
        assertEquals(Arrays.asList("6 fill 0..5 error"), describe(RhythmValidator.validate(" fill", EDITOR_VARIABLES)));
    }

    @Test
    public void errorsSurviveTheEditorsSavedState() {
        ValidationError error = RhythmValidator.validate("keyline shade=3", EDITOR_VARIABLES).get(0);
        // edited is set by hand before writing, so the round trip checks that this field is
        // carried along with the validator's own fields.
        error.edited = true;
        Parcel parcel = Parcel.obtain();
        error.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ValidationError restored = ValidationError.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(describe(Arrays.asList(error)), describe(Arrays.asList(restored)));
        assertEquals(true, restored.edited);
    }

    /**
     * The expected description of an error covering the first occurrence of covered in config.
     */
    private static String entry(int messageIndex, String messageArg, String config, String covered, boolean isError) {
        // Only the first occurrence is used, so a snippet that also appears earlier in config
        // would give the wrong expected range. The end is start plus length, one past the last
        // covered character.
        int start = config.indexOf(covered);
        return messageIndex + " " + messageArg + " " + start + ".." + (start + covered.length())
                + (isError ? " error" : " warning");
    }

    private static List<String> describe(List<ValidationError> errors) {
        List<String> descriptions = new ArrayList<>();
        for (ValidationError error : errors) {
            descriptions.add(error.messageIndex + " " + error.messageArg + " " + error.start + ".." + error.end
                    + (error.isError ? " error" : " warning"));
        }
        return descriptions;
    }
}
