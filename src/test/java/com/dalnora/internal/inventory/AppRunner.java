/*
 * Prepares the host, starts MainActivity and, with native graphics, prints the title, the visible
 * drawer items, the container texts and any activity started on top. It then draws the window's
 * decor view into a bitmap and writes that out as a PNG file.
 */
package com.dalnora.internal.inventory;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalnora.internal.inventory.gui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: the launcher activity, MainActivity, on its first
 * screen. Prints what the screen shows and saves a screenshot to target/screenshot.png. Run it
 * with the start command of the README; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void start() throws Exception {
        AppTestSupport.prepareHost();
        MainActivity activity = AppTestSupport.startMain().get();

        System.out.println("Title: " + activity.getTitle());
        // Only visible items are listed, and the separator goes before every item but the first.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            if (item.isVisible()) {
                items.append(items.length() > 0 ? ", " : "").append(item.getTitle());
            }
        }
        System.out.println("Drawer items: " + items);
        System.out.println("Screen texts: " + AppTestSupport.visibleTexts(activity.findViewById(R.id.container)));
        // peekNextStartedActivity shows the next intent the activity started without consuming it;
        // null means nothing was started on top.
        Intent onTop = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Started on top: " + (onTop == null ? "nothing" : onTop.getComponent().getShortClassName()));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and nothing creates target, so that
        // folder must already exist or the stream fails to open.
        File screenshot = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
