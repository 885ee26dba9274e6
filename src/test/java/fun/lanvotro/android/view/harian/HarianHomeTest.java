/*
 * Runs the daily quiz screen against schedules made with ApiServer.jadwal, moving time forward
 * with tick. A quiz set 120 s ahead first shows a countdown, then its question, reward and
 * audience, records the viewer under kuis/audiensi/<id> and lists the answers. When the quiz ends,
 * HarianHome finishes and a new one counts down to the next quiz, showing the last winner and
 * answers until that quiz starts, then clears them. A viewer who leaves stops following kuis/jawab
 * and is not moved on. With nothing scheduled, the screen says there is no quiz.
 */
package fun.lanvotro.android.view.harian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fun.lanvotro.android.AppTest;
import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.model.m_auth;
import fun.lanvotro.android.view.Main;
import fun.lanvotro.server.ApiServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HarianHomeTest extends AppTest {

    static ListView answers(HarianHome home) {
        return (ListView) home.findViewById(R.id.lvData);
    }

    @Test
    public void countdownThenQuestionAndAnswersThenTheWinner() throws Exception {
        Main main = home();
        // The first quiz spans clock(120) to clock(240) and shows its reward 50000 as "Rp 50.000".
        // The second spans clock(300) to clock(420), after a gap in which the first one's winner
        // is shown.
        String id = ApiServer.jadwal(clock(120), clock(240), 50000, "Ibu kota Indonesia?", "Jakarta");
        String next = ApiServer.jadwal(clock(300), clock(420), 10000, "5 x 7 = ?", "35");
        current(id);
        main.findViewById(R.id.btHarian).performClick();
        HarianHome home = next(main, HarianHome.class);
        tick(1);
        assertEquals("Kuis Berikutnya dalam ", text(home, R.id.lblEndInfo));
        // One second after opening, 119 s remain, shown as "00:01:5x"; the last digit is left open
        // for timing.
        assertTrue(text(home, R.id.lblEnd).matches("00:01:5\\d"));
        assertEquals(View.GONE, home.findViewById(R.id.footer).getVisibility());

        // At 121 s the start time has passed, so the question, the reward, one viewer and the
        // answer footer are shown.
        tick(120);
        assertEquals("Ibu kota Indonesia?", text(home, R.id.lblSoal));
        assertEquals("Rp 50.000", text(home, R.id.lblReward));
        assertEquals("1", text(home, R.id.lblPeople));
        assertEquals(View.VISIBLE, home.findViewById(R.id.footer).getVisibility());
        // the audience is counted by the player's client id, its secret stays unpublished
        final Object[] audiensi = {null};
        FirebaseDatabase.getInstance().getReference().child("kuis").child("audiensi").child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                audiensi[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // A zero tick lets the listener above receive the current audience value.
        tick(0);
        assertEquals(Collections.singletonMap(new m_auth(home).getAkun().akun_clientid, true), audiensi[0]);

        ListAdapter answers = answers(home).getAdapter();
        // The blank answer is not posted, so the list stays at 0.
        send(home, "  ");
        assertEquals(0, answers.getCount());
        send(home, "Bandung");
        send(home, "jakarta");
        // Answers are listed in the order they were sent, so "Bandung" comes first. The wait also
        // needs scope "0" on the second row before its fields are read.
        await(() -> answers.getCount() == 2 && "0".equals(((Map<?, ?>) answers.getItem(1)).get("scope")));
        assertEquals("jakarta", ((Map<?, ?>) answers.getItem(1)).get("msg"));
        assertEquals("Bandung", ((Map<?, ?>) answers.getItem(0)).get("msg"));
        assertEquals("budi", ((Map<?, ?>) answers.getItem(0)).get("usr"));

        // the next quiz's countdown shows this one's winner and answers
        tick(120);
        // At 241 s the quiz is past clock(240), so this screen has finished and started a new
        // HarianHome.
        assertTrue(home.isFinishing());
        HarianHome waiting = next(home, HarianHome.class);
        tick(1);
        assertEquals("Kuis Berikutnya dalam ", text(waiting, R.id.lblEndInfo));
        // budi is named winner; his "jakarta" was the answer sent against "Jakarta".
        await(() -> text(waiting, R.id.lblSoal).equals("Pemenang: @budi (Sukamaju)"));
        ListAdapter last = answers(waiting).getAdapter();
        await(() -> last.getCount() == 2);
        assertEquals("Bandung", ((Map<?, ?>) last.getItem(0)).get("msg"));
        assertEquals("jakarta", ((Map<?, ?>) last.getItem(1)).get("msg"));

        // the list is told when the next quiz starts with no answers yet
        final boolean[] told = {false};
        last.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = last.getCount() == 0;
            }
        });
        // At about 302 s the second quiz has started. The observer records that the list was told
        // of the change with no answers left.
        tick(60);
        assertEquals("5 x 7 = ?", text(waiting, R.id.lblSoal));
        assertTrue(told[0]);

        tick(120);
        HarianHome after = next(waiting, HarianHome.class);
        tick(1);
        // After clock(420) there is no further quiz, so the screen reads "SELESAI" and LASTIDKUIS
        // holds the second quiz's id.
        assertEquals("SELESAI", text(after, R.id.lblEnd));
        assertEquals(next, Launcher.LASTIDKUIS);
    }

    @Test
    public void aPlayerWhoLeavesTheQuizIsNoLongerShownIt() throws Exception {
        home();
        String id = ApiServer.jadwal(clock(60), clock(180), 50000, "Ibu kota Indonesia?", "Jakarta");
        current(id);
        ActivityController<HarianHome> controller = Robolectric.buildActivity(HarianHome.class).setup();
        HarianHome home = controller.get();
        tick(61);
        assertEquals("Ibu kota Indonesia?", text(home, R.id.lblSoal));
        // Leaving by back and then destroying the screen stops it from following the quiz.
        home.onBackPressed();
        controller.pause().stop().destroy();

        HashMap<String, Object> row = new HashMap<>();
        row.put("usr", "siti");
        row.put("msg", "Bandung");
        DatabaseReference jawab = FirebaseDatabase.getInstance().getReference().child("kuis").child("jawab").child(id);
        jawab.push().setValue(row);
        // siti's answer pushed after leaving reaches the database, but the left screen still lists
        // no answers.
        tick(0);
        assertEquals(0, answers(home).getAdapter().getCount());

        // After the quiz's end time, IDKUIS is "-" and the left screen has started nothing.
        tick(120);
        assertEquals("-", Launcher.IDKUIS);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withNoQuizTodayItSaysSo() throws Exception {
        home();
        HarianHome home = Robolectric.buildActivity(HarianHome.class).setup().get();
        tick(3);
        // With no jadwal call in this test, three ticks are enough for the no-quiz message.
        assertEquals("Maaf, Hari ini tidak Ada Kuis Harian ", text(home, R.id.lblEndInfo));
    }
}
