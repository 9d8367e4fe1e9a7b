/*
 * Signs in to stub.server from the main screen and checks the navigation header. Its text view
 * shows the account's full name. The avatar Glide loads is a bitmap whose centre keeps the
 * server's colour and whose corner pixel is fully transparent.
 */
package com.dalnora.internal.inventory;

import static com.dalnora.internal.inventory.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnora.internal.inventory.gui.activities.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real bitmap pixels, so getPixel returns the decoded and cropped
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerHeaderJobTest {

    @Rule
    public final StandIn stub = new StandIn();

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance, and tearing it down lets the next test start
        // without its caches or requests.
        Glide.tearDown();
    }

    @Test
    public void afterLoginHeaderShowsAccountNameAndRoundAvatarFromServer() {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        signIn(main, stub.server);
        View header = ((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Anna Berg", ((TextView) header.findViewById(R.id.nav_header_version)).getText().toString());

        ImageView avatar = header.findViewById(R.id.nav_header_image);
        AppTestSupport.waitFor("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The server's avatar is plain green; cropped round, its corners are transparent.
        assertEquals(0xff2e7d32, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        // Pixel (0, 0) lies outside the circle, so all four channels are 0.
        assertEquals(0, bitmap.getPixel(0, 0));
    }
}
