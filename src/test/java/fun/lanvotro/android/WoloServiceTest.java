/*
 * Drives WoloService on Robolectric's main-looper clock against the seeded server. A quiz added
 * with ApiServer.jadwal must reach the local Database, become Launcher.IDKUIS, raise one reminder
 * and end with KUISSELESAI. A maintenance flag written to Firebase must open Maintenance with
 * FLAG_ACTIVITY_NEW_TASK. KuisReceiver's broadcast must post a reminder that opens the quiz over
 * Main. Results are read from Launcher's static fields and the shadow notification manager.
 */
package fun.lanvotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import fun.lanvotro.android.lib.Database;
import fun.lanvotro.android.view.Main;
import fun.lanvotro.android.view.Maintenance;
import fun.lanvotro.android.view.harian.HarianHome;
import fun.lanvotro.server.ApiServer;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class WoloServiceTest extends AppTest {

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The shadow records the notifications posted through the manager, so size() counts those
     * still showing.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    @Test
    public void todaysScheduleIsKeptFollowedAndWarnedOfOnce() throws Exception {
        home();
        // The quiz starts 400 s and ends 520 s after the app's current time, both given as
        // HH:mm:ss.
        String id = ApiServer.jadwal(clock(400), clock(520), 50000, "Ibu kota Indonesia?", "Jakarta");
        Database db = new Database(RuntimeEnvironment.getApplication()).Open();
        await(() -> db.getKuis("2031-03-03").size() == 1);
        assertEquals("50000", db.getKuis("2031-03-03").get(0).get("hadiah"));

        // One second is enough for the service to make the stored quiz the current one.
        tick(1);
        assertEquals(id, Launcher.IDKUIS);
        assertEquals(id, Launcher.NOWKUIS.get("id"));
        // The start is still 399 s away and no reminder has been posted yet.
        assertEquals(0, notifications().size());

        // At 121 s the start is 279 s away, and exactly one reminder has been posted.
        tick(120);
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Kuis Harian Segera Dimulai!", shadowOf(posted.get(0)).getContentTitle());
        // After cancelling, another minute passes without a new post, so the reminder is posted
        // once per quiz.
        manager().cancelAll();
        tick(60);
        assertEquals(0, notifications().size());

        // The clock is now at 601 s in all, past the end at 520 s, so the quiz is over and its id
        // moves to LASTIDKUIS.
        tick(420);
        assertEquals("-", Launcher.IDKUIS);
        assertEquals(id, Launcher.LASTIDKUIS);
        assertTrue(Launcher.KUISSELESAI);
    }

    /**
     * The clock answers before the server's time arrives, and it, the service and the quiz screen
     * keep going past their timers' 24 minutes and over midnight into the next day's schedule.
     */
    @Test
    public void theScheduleIsFollowedPastTwentyFourMinutesAndIntoTheNextDay() throws Exception {
        assertNotNull(Launcher.clock.getDate());
        await(() -> Launcher.clock.getDate().getTime() > 1900000000000L); // the server's 2031, not the device's year
        ApiServer.setTime(1930317600000L); // 2031-03-03 23:20 GMT+8
        try {
            // After restart, the next await waits until the app's clock shows the newly set server
            // time.
            Launcher.clock.restart();
            await(() -> clock(0).startsWith("23:2"));
            home();
            // The quiz starts 25 minutes on, beyond a 24-minute timer span, and still ends before
            // midnight.
            String id = ApiServer.jadwal(clock(25 * 60), clock(26 * 60), 50000, "Ibu kota Indonesia?", "Jakarta");
            current(id);
            HarianHome screen = Robolectric.buildActivity(HarianHome.class).setup().get();
            // 27 minutes takes the clock past the end. HarianHome, open throughout, must finish
            // once the quiz is over.
            tick(27 * 60);
            assertEquals("-", Launcher.IDKUIS);
            assertTrue(Launcher.KUISSELESAI);
            assertTrue(screen.isFinishing());

            // 15 more minutes crosses midnight. The server clock is set to match, and the next
            // day's quiz goes 1 to 2 minutes ahead.
            tick(15 * 60);
            ApiServer.setTime(1930320120000L); // 2031-03-04 00:02, the server's clock as the app's
            String tomorrow = ApiServer.jadwal(clock(60), clock(120), 50000, "5 x 7 = ?", "35");
            tick(1);
            assertEquals(tomorrow, Launcher.IDKUIS);
        } finally {
            // Restored in finally so later tests get the usual server time even when an assertion
            // fails.
            ApiServer.setTime(1930276800000L);
        }
    }

    @Test
    public void maintenanceOpensItsScreenWhoseExitClosesTheApp() throws Exception {
        home();
        HashMap<String, Object> maintenance = new HashMap<>();
        maintenance.put("status", "1");
        // The padded text checks that Maintenance shows ket trimmed.
        maintenance.put("ket", " Server sedang diperbarui ");
        FirebaseDatabase.getInstance().getReference().child("maintenance").setValue(maintenance);

        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The screen is started from outside an activity, which needs FLAG_ACTIVITY_NEW_TASK; the
        // mask isolates that one bit.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Maintenance screen = Robolectric.buildActivity(Maintenance.class, started).setup().get();
        assertEquals("Server sedang diperbarui", ((TextView) screen.findViewById(R.id.lblKet)).getText().toString());
        screen.findViewById(R.id.btKeluar).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theReminderBroadcastPostsANotificationThatOpensTheQuiz() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // There is no home() here, so the receiver alone must post the reminder, even with no one
        // logged in.
        app.sendBroadcast(new Intent(app, KuisReceiver.class));
        await(() -> notifications().size() == 1);

        Notification reminder = notifications().getAllNotifications().get(0);
        assertEquals("Kuis Harian Segera Dimulai!", shadowOf(reminder).getContentTitle());
        // The saved intents form the back stack the notification opens: Main at the bottom and
        // HarianHome on top, so Back from the quiz lands on Main.
        Intent[] stack = shadowOf(reminder.contentIntent).getSavedIntents();
        assertEquals(Main.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(HarianHome.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }
}
