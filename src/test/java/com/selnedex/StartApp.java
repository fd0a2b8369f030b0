/*
 * Launches MainActivity against the portal through Harness and waits until the featured image has
 * a drawable. It then draws the whole window into a bitmap, saves that as a PNG and prints the
 * window's texts.
 */
package com.selnedex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.calmetra.Harness;
import com.calmetra.MainActivity;
import com.calmetra.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=StartApp): the portal replacement with the shipped data,
 * MainActivity as the launcher opens it, the window saved to target/start.png and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.portal(null);
        ActivityController<MainActivity> controller = Harness.launchNews();
        MainActivity activity = controller.get();
        // Waiting for the image keeps the saved picture from showing the box before its image
        // arrives.
        Harness.waitFor("featured images", () -> {
            ImageView image = (ImageView) activity.findViewById(R.id.ivFeaturedNewsBoxImage);
            return image != null && image.getDrawable() != null;
        });

        View window = activity.getWindow().getDecorView();
        // The window must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("On screen:");
        for (String text : Harness.texts(window)) {
            System.out.println("  " + text);
        }
        System.out.println("Saved the window to target/start.png");
    }
}
