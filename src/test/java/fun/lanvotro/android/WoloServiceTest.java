package fun.lanvotro.android;

import static org.junit.Assert.assertEquals;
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

    static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    @Test
    public void todaysScheduleIsKeptFollowedAndWarnedOfOnce() throws Exception {
        home();
        String id = ApiServer.jadwal(clock(400), clock(520), 50000, "Ibu kota Indonesia?", "Jakarta");
        Database db = new Database(RuntimeEnvironment.getApplication()).Open();
        await(() -> db.getKuis("2031-03-03").size() == 1);
        assertEquals("50000", db.getKuis("2031-03-03").get(0).get("hadiah"));

        tick(1);
        assertEquals(id, Launcher.IDKUIS);
        assertEquals(id, Launcher.NOWKUIS.get("id"));
        assertEquals(0, notifications().size());

        tick(120);
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Kuis Harian Segera Dimulai!", shadowOf(posted.get(0)).getContentTitle());
        manager().cancelAll();
        tick(60);
        assertEquals(0, notifications().size());

        tick(420);
        assertEquals("-", Launcher.IDKUIS);
        assertEquals(id, Launcher.LASTIDKUIS);
        assertTrue(Launcher.KUISSELESAI);
    }

    @Test
    public void maintenanceOpensItsScreenWhoseExitClosesTheApp() throws Exception {
        home();
        HashMap<String, Object> maintenance = new HashMap<>();
        maintenance.put("status", "1");
        maintenance.put("ket", " Server sedang diperbarui ");
        FirebaseDatabase.getInstance().getReference().child("maintenance").setValue(maintenance);

        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Maintenance screen = Robolectric.buildActivity(Maintenance.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Server sedang diperbarui", ((TextView) screen.findViewById(R.id.lblKet)).getText().toString());
        screen.findViewById(R.id.btKeluar).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theReminderBroadcastPostsANotificationThatOpensTheQuiz() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, KuisReceiver.class));
        await(() -> notifications().size() == 1);

        Notification reminder = notifications().getAllNotifications().get(0);
        assertEquals("Kuis Harian Segera Dimulai!", shadowOf(reminder).getContentTitle());
        Intent[] stack = shadowOf(reminder.contentIntent).getSavedIntents();
        assertEquals(Main.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(HarianHome.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }
}
