/*
 * Reads the toolbar, each laid-out row and the player's title and times by view id, prints them,
 * then draws the whole window into an ARGB bitmap and compresses it as PNG.
 */
package com.ixlelix.laguslankoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host, prints what the screen shows and
 * writes it to target/launch.png. Not a test: run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Audio486899 activity = new AppHost().start();
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows the list has laid out are children, so rows below the screen are not printed.
        for (int ii = 0; ii < recycler.getChildCount(); ii++) {
            View row = recycler.getChildAt(ii);
            System.out.println("Row " + (ii + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        System.out.println("Controls: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText());
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after the start has laid it out; the native graphics mode
        // makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/launch.png");
    }
}
