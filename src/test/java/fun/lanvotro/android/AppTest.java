package fun.lanvotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fun.lanvotro.android.lib.Connector;
import fun.lanvotro.android.view.Main;
import fun.lanvotro.server.ApiServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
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

    /** The server's clock starts at 2031-03-03 12:00 GMT+8, far from the machine's and midnight. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The time is set before the first start, so the app's first time request already gets it.
        ApiServer.setTime(1930276800000L);
        ApiServer.start();
    }

    @Before
    public void seedServer() throws Exception {
        // This runs before every test, so no test sees schedules or accounts left by another.
        ApiServer.start();
    }

    /** Runs the main looper, and waits for background work, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The 10 s limit is real time, with a check every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // AsyncTask results reach the app only when the main looper runs, so each round idles
            // it first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Lets this many seconds pass on the main looper's clock, which drives the app's timers. */
    public static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets seconds pass until the service makes this quiz the current one. */
    public static void current(String id) throws Exception {
        await(() -> {
            // One simulated second per round, so the service sees every second go by.
            tick(1);
            return id.equals(Launcher.IDKUIS);
        });
    }

    /** The app's clock (GMT+8) this many seconds on, as HH:mm:ss. */
    public static String clock(int seconds) {
        // seconds * 1000L is long arithmetic. For example, clock(400) is 6 min 40 s ahead.
        return new SimpleDateFormat("HH:mm:ss").format(new Date(Launcher.clock.getDate().getTime() + seconds * 1000L));
    }

    /**
     * Logs budi in as a new process would find the quiz state, opens Main once the app's clock has
     * the server's time, and runs the WoloService that Main starts.
     */
    public static Main home() throws Exception {
        // These are set as a fresh start holds them, so a quiz from an earlier test can't carry
        // over.
        Launcher.IDKUIS = "";
        Launcher.LASTIDKUIS = "";
        Launcher.KUISSELESAI = false;
        Launcher.NOWKUIS = new HashMap<>();
        login("budi");
        // Main waits until the app's clock shows the server's day, since the service files the
        // schedule by that date.
        await(() -> "2031-03-03".equals(Launcher.clock.getDateString()));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Robolectric records started services without running them, so the service is built by
        // hand below.
        Intent intent = shadowOf(main).getNextStartedService();
        assertEquals(WoloService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(WoloService.class, intent).create().startCommand(0, 1);
        return main;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Types into the message field of the send bar and sends. */
    public static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.lblJawab)).setText(text);
        activity.findViewById(R.id.btSend).performClick();
    }

    /** The activity that `from` started, of the given type, set up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void login(String username) throws Exception {
        // An array, because the anonymous listener can only write through a final reference.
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
