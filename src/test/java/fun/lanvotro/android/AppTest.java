package fun.lanvotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import fun.lanvotro.android.lib.Connector;
import fun.lanvotro.server.ApiServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric beside the API stand-in, which is up before the app starts and
 * holds its seed afresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start();
    }

    @Before
    public void seedServer() throws Exception {
        ApiServer.start();
    }

    /** Runs the main looper, and waits for background work, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** The activity that `from` started, of the given type, set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void login(String username) throws Exception {
        final boolean[] done = {false};
        new Connector(RuntimeEnvironment.getApplication()).login(username, "rahasia", new Connector.OnCompletedListener() {
            @Override
            public void OnCompleted(Object result) {
                done[0] = true;
            }

            @Override
            public void OnFailed(int errorCode) {
                fail("login " + errorCode);
            }
        });
        await(() -> done[0]);
    }
}
