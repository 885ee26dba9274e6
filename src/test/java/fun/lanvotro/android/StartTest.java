/*
 * With nobody logged in, once the app clock has taken the server's date, Main must finish during
 * setup, and the next activity it started must be Login.
 */
package fun.lanvotro.android;

import static org.junit.Assert.assertTrue;

import fun.lanvotro.android.view.Main;
import fun.lanvotro.android.view.authentication.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void startSeedsTheClockFromTheServerAndSendsAStrangerToLogin() throws Exception {
        await(() -> "2031-03-03".equals(Launcher.clock.getDateString()));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.isFinishing());
        next(main, Login.class);
    }
}
