/*
 * Follows the launch chain: each activity is built from the previous intent. If it finishes itself
 * during setup, the activity it started becomes the next, until one stays open or a finishing one
 * started nothing. That last activity's window is then drawn into an ARGB bitmap the size of its
 * decor view and written out as a PNG.
 */
package fun.lanvotro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import fun.lanvotro.server.ApiServer;

import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its Android: the API stand-in comes up, Android starts the
 * Launcher application and then the launcher activity, and the screen that shows is saved to
 * target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before the application's first activity is built.
        ApiServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // getNextStartedActivity gives null when the finishing screen started nothing, which
            // also ends the loop and keeps that screen.
            intent = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }
        // The real sleep gives background threads time to finish, and idle then runs what they
        // posted to the main looper before drawing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + screen.getClass().getSimpleName() + ", saved in target/start.png");
    }
}
