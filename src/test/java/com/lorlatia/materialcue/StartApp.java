/*
 * Boots the app's main screen under Robolectric with native graphics on a 360x640dp xhdpi screen,
 * prints what the tile list shows and renders the window to a PNG. Device builds the launch from
 * the launcher intent. The RecyclerView supplies the total count and the visible children, and the
 * decor view is drawn into a bitmap that is then written to disk.
 */
package com.lorlatia.materialcue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorlatia.materialcue.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app here, in Robolectric (see README): the launcher's intent opens MainActivity, its
 * loaders finish, the titles of the tiles on screen are printed and the screen is saved as
 * target/screen-main.png. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        MainActivity activity = device.launch(MainActivity.class, device.launcherIntent()).get();

        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("Material Cue main screen, " + list.getAdapter().getItemCount() + " tiles:");
        // Only children that are currently laid out are visited, so on a 640dp-tall screen
        // getItemCount can exceed the number of lines printed. Children without an overlay_title
        // view are printed as special tiles.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.overlay_title);
            System.out.println("  " + (title != null ? title.getText() : "(special tile)"));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, and ARGB_8888 keeps full colour and
        // alpha. PNG is lossless, so the quality argument of 100 does not change the output.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist there.
        File file = new File("target/screen-main.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + file.getAbsolutePath());
    }
}
