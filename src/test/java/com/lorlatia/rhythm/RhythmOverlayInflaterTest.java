/*
 * Tests the overlay config language that RhythmOverlayInflater reads: one layer or @variable
 * assignment per line, with indented lines nesting inside the inset above them. Most tests inflate
 * a config with the shared default inflater and draw it straight over the bitmap's full rect. They
 * then compare one row or column with an expected pixel map, in which values without a unit are
 * pixels. Other tests cover variable scoping, opt-in magic variables, RhythmDrawable and the
 * wording of inflation errors.
 */
package com.lorlatia.rhythm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Draws configs on small bitmaps and reads rows and columns of pixels back as letters. The
 * density is 2, so 1dp is 2px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class RhythmOverlayInflaterTest {

    private static final Map<String, String> NONE = Collections.emptyMap();

    private final Context context = RuntimeEnvironment.getApplication();
    private final RhythmOverlayInflater inflater = RhythmOverlayInflater.createDefault(context);

    @Test
    public void gridLinesRepeatFromTheirEdge() {
        // Without from, lines run horizontally and count from the top: step=4 px gives 1 px lines
        // at y=0, 4 and 8.
        assertEquals("r...r...r...", column(draw("grid-lines step=4 color=#FF0000"), 0));
        // step=2dp is 4 px and offset=1 is 1 px, so 2 px lines start at x=1 and x=5; limit=2 stops
        // after those two.
        assertEquals(".gg..gg.....", row(draw("grid-lines step=2dp from=left offset=1 thickness=2 limit=2 color=#00FF00"), 0));
        // From the bottom the positions are y=12, 8, 4 and 0; outside puts each line on the side
        // of its position toward the edge it counts from, so the line at 12 falls off the bitmap.
        assertEquals("b...b...b...", column(draw("grid-lines step=4 from=bottom outside color=#0000FF"), 0));
    }

    @Test
    public void keylinesAndRatioKeylinesSitWhereTheirDistanceSays() {
        // distance=2dp is 4 px from the left; with no thickness given the line covers 2 px, x=4
        // and 5.
        assertEquals("....rr......", row(draw("keyline distance=2dp color=#FF0000"), 0));
        // From the right, distance 3 marks x=9; outside puts the 1 px line at x=9 rather than x=8.
        assertEquals(".........g..", row(draw("keyline distance=3 from=right thickness=1 outside color=#00FF00"), 0));
        // ratio is width:height: 2:1 on a 12 px width gives a height of 6, so the line is at y=6;
        // 1:2 from the left gives a width of 6, so the line is at x=6.
        assertEquals("......r.....", column(draw("ratio-keyline ratio=2:1 thickness=1 color=#FF0000"), 0));
        assertEquals("......r.....", row(draw("ratio-keyline ratio=1:2 from=left thickness=1 color=#FF0000"), 0));
    }

    @Test
    public void ratioKeylineTextFillsItsBoxAndIsCentred() {
        Bitmap bitmap = draw(inflater, "ratio-keyline ratio=1:1 thickness=1 text=16:9 color=#0000FF text-color=#FFFFFF", NONE, 40, 60);
        // With text, the 40x40 box is painted in color as well as the line at y=40 under it, so
        // x=0 reads blue for y=0 to 40 and clear below.
        assertEquals(repeat('b', 41) + repeat('.', 19), column(bitmap, 0));
        // The text's pixels are the ones with red in them; their box is centred in the 40x40 box
        int left = 40, top = 60, right = 0, bottom = 0;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 40; x++) {
                if (Color.red(bitmap.getPixel(x, y)) > 0x80) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue("text from " + left + " to " + right, right - left > 10 && bottom < 40);
        // The centre of the text's bounding box must be within 2 px of 20, the box centre; the +1
        // makes the inclusive right edge count.
        assertEquals(20, (left + right + 1) / 2f, 2);
        assertEquals(20, (top + bottom + 1) / 2f, 2);
    }

    @Test
    public void columnsShareTheWidthGutterApart() {
        // Two 1 px gutters leave 9 of 11 px, so each of the 3 columns is 3 px wide: x=0-2, 4-6 and
        // 8-10.
        assertEquals("rrr.rrr.rrr", row(draw(inflater, "columns count=3 gutter=1 color=#FF0000", NONE, 11, 4), 0));
    }

    @Test
    public void insetsPlaceNestAndClipTheirLayers() {
        assertEquals(".rr.........", column(draw("inset left=2 width=3 top=1 height=2\n fill color=#FF0000"), 2));
        assertEquals("..rrr.......", row(draw("inset left=2 width=3 top=1 height=2\n fill color=#FF0000"), 1));
        // With only right and width, the inset hangs from the right edge: 12-2-3 gives x=7 to 9;
        // with width alone it starts at x=0.
        assertEquals(".......rrr..", row(draw("inset right=2 width=3\n fill color=#FF0000"), 0));
        assertEquals("rr..........", row(draw("inset width=2\n fill color=#FF0000"), 0));
        // Opposite sides together set the span: x from 1 to 12-2-1=9 and y from 3 to 12-4-1=7.
        Bitmap spans = draw("inset left=1 right=2 top=3 bottom=4\n fill color=#FF0000");
        assertEquals(".rrrrrrrrr..", row(spans, 5));
        assertEquals("...rrrrr....", column(spans, 1));
        // Nested insets add up; a line back at indent 1 is in the outer inset, at 0 in none
        assertEquals("..g.rr.....b", row(draw("inset left=2\n  inset left=2 width=2\n    fill color=#FF0000\n"
                + " keyline distance=0 thickness=1 color=#00FF00\nkeyline distance=11 thickness=1 color=#0000FF"), 0));
        // A keyline at distance 0 outside an inset starting at x=4 falls on x=3, one pixel left of
        // the inset: clipped by default, drawn with no-clip.
        String outsideLine = "\n keyline distance=0 outside thickness=1 color=#FF0000";
        assertEquals("............", row(draw("inset left=4 width=4" + outsideLine), 0));
        assertEquals("...r........", row(draw("inset left=4 width=4 no-clip" + outsideLine), 0));
        // clip-only clips children to x=4 to 7 but leaves their distances measured from the outer
        // bounds, so x=2 is clipped and x=5 stays.
        assertEquals(".....g......", row(draw("inset left=4 width=4 clip-only\n keyline distance=2 thickness=1 color=#FF0000\n"
                + " keyline distance=5 thickness=1 color=#00FF00"), 0));
    }

    @Test
    public void variablesTakeEffectFromTheirLineOn() {
        Map<String, String> variables = new HashMap<>();
        variables.put("@m", "1");
        String config = "keyline distance=@m thickness=1 color=#FF0000\n@m=4\n@n=@m\n@m=6\n"
                + "keyline distance=@n thickness=1 color=#00FF00 color=#0000FF";
        // @m is 1, from the map, for the first keyline; @n takes 4, the value @m has on its line,
        // and keeps it after @m=6; of two color arguments the last one wins.
        assertEquals(".r..b.......", row(draw(inflater, config, variables, 12, 1), 0));
        assertEquals("1", variables.get("@m"));
    }

    @Test
    public void magicVariablesFillMissingArguments() {
        Map<String, String> variables = new HashMap<>();
        variables.put("@keyline_distance", "3");
        variables.put("@keyline_thickness", "1");
        variables.put("@keyline_color", "#00FF00");
        variables.put("@grid_lines_step", "6");
        variables.put("@grid_lines_color", "#0000FF");
        RhythmOverlayInflater magic = RhythmOverlayInflater.createDefault(context).withMagicVariables();
        // Missing arguments come from @keyline_distance, @keyline_thickness and @keyline_color: a
        // 1 px green line at x=3, while an argument given in the line wins.
        assertEquals("...g........", row(draw(magic, "keyline", variables, 12, 1), 0));
        assertEquals("...r........", row(draw(magic, "keyline color=#FF0000", variables, 12, 1), 0));
        // grid-lines fills step and color the same way: blue lines every 6 px from the top.
        assertEquals("b.....b.....", column(draw(magic, "grid-lines", variables, 1, 12), 0));
        // The default inflater does not fill arguments from these variables, so keyline without
        // distance fails.
        assertThrows(RhythmInflationException.class, () -> inflater.inflate("keyline", variables));
    }

    @Test
    public void drawableDrawsItsOverlayOverItsBounds() {
        RhythmDrawable drawable = new RhythmDrawable();
        int[] invalidations = {0};
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidations[0]++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        // Bounds start at x=2, so distance=1 lands on x=3, and the outside line at distance 0
        // falls on x=1, outside the bounds, and is not drawn.
        drawable.setBounds(2, 0, 12, 1);
        drawable.setOverlay(inflater.inflate("keyline distance=1 thickness=1 color=#FF0000\n"
                + "keyline distance=0 thickness=1 outside color=#00FF00"));
        Bitmap bitmap = Bitmap.createBitmap(12, 1, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        assertEquals("...r........", row(bitmap, 0));

        drawable.setOverlay(null);
        bitmap.eraseColor(Color.TRANSPARENT);
        drawable.draw(new Canvas(bitmap));
        assertEquals("............", row(bitmap, 0));
        assertEquals(2, invalidations[0]);
    }

    @Test
    public void inflationErrorsNameTheLineAndTheProblem() {
        // Each case is a config, the expected line prefix and part of the message; lines count
        // from 1 and include empty ones, as "\n fill" shows.
        String[][] cases = {
                {"fill\nwobble", "Line 2", "unknown layer type wobble"},
                {"keyline from=top", "Line 1", "missing required argument distance"},
                {"grid-lines step=0", "Line 1", "invalid value for step"},
                {"keyline distance=1dpi", "Line 1", "invalid value for distance"},
                {"fill color=#12345", "Line 1", "invalid value for color"},
                {"fill color", "Line 1", "invalid value for color"},
                {"columns count=0", "Line 1", "invalid value for count"},
                {"ratio-keyline ratio=16:0", "Line 1", "invalid value for ratio"},
                {"keyline distance=1 from=middle", "Line 1", "invalid value for from"},
                {"keyline distance=1 outside=yes", "Line 1", "invalid value for outside"},
                {"keyline distance=@nope", "Line 1", "undefined variable @nope"},
                {"@a=1\n@b=@nope", "Line 2", "undefined variable @nope"},
                {"@a 3", "Line 1", "malformed variable line"},
                {"fill\n keyline distance=1", "Line 2", "not an inset"},
                {"\n fill", "Line 2", "indented with no inset above it"},
        };
        for (final String[] c : cases) {
            RhythmInflationException e = assertThrows(c[0], RhythmInflationException.class,
                    () -> inflater.inflate(c[0]));
            assertTrue(e.getMessage(), e.getMessage().startsWith(c[1] + " ") && e.getMessage().contains(c[2]));
        }
    }

    private Bitmap draw(String config) {
        return draw(inflater, config, NONE, 12, 12);
    }

    private static Bitmap draw(RhythmOverlayInflater inflater, String config, Map<String, String> variables,
            int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        inflater.inflate(config, variables).draw(new Canvas(bitmap), new Rect(0, 0, width, height));
        return bitmap;
    }

    private static String row(Bitmap bitmap, int y) {
        StringBuilder pixels = new StringBuilder();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            pixels.append(letter(bitmap.getPixel(x, y)));
        }
        return pixels.toString();
    }

    private static String column(Bitmap bitmap, int x) {
        StringBuilder pixels = new StringBuilder();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            pixels.append(letter(bitmap.getPixel(x, y)));
        }
        return pixels.toString();
    }

    /**
     * r, g, b for opaque red, green, blue; . for nothing; ? for anything else.
     */
    private static char letter(int pixel) {
        // Colours are compared exactly, so partly transparent or blended pixels read as ?, which
        // no expected string here contains.
        switch (pixel) {
            case Color.TRANSPARENT:
                return '.';
            case Color.RED:
                return 'r';
            case Color.GREEN:
                return 'g';
            case Color.BLUE:
                return 'b';
            default:
                return '?';
        }
    }

    private static String repeat(char c, int count) {
        return new String(new char[count]).replace('\0', c);
    }
}
