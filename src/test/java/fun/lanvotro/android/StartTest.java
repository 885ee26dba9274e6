package fun.lanvotro.android;

import static org.junit.Assert.assertTrue;

import fun.lanvotro.android.view.Main;
import fun.lanvotro.android.view.authentication.Login;
import fun.lanvotro.server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    /** The server's clock: 2030-06-15 12:00 GMT+8, far from the machine's. */
    @BeforeClass
    public static void serverClock() {
        ApiServer.setTime(1907726400000L);
    }

    @AfterClass
    public static void machineClock() {
        ApiServer.setTime(System.currentTimeMillis());
    }

    @Test
    public void startSeedsTheClockFromTheServerAndSendsAStrangerToLogin() throws Exception {
        await(() -> "2030-06-15".equals(Launcher.clock.getDateString()));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.isFinishing());
        next(main, Login.class);
    }
}
