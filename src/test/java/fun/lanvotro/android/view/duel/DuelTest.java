/*
 * Plays the duel flow between two logged-in users over the shared Firebase "duel" data. create
 * logs in budi, opens DuelBuat from Main's btDuel and waits until the room shows him. listedRoom
 * then logs in siti and waits for that room to appear in her Main's rvDuel. Joining updates both
 * DuelBuat screens with the opponent and fills Launcher.DUELSOAL with five questions; one tick
 * later both rooms finish into DuelRun. DuelRun scores typed answers, and its result follows the
 * opponent's "s2" under duel/run/<room>. create must run before listedRoom so the room exists to
 * be listed.
 */
package fun.lanvotro.android.view.duel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import fun.lanvotro.android.AppTest;
import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.view.Main;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DuelTest extends AppTest {

    /** budi opens a duel from Main and waits in its room. */
    static ActivityController<DuelBuat> create() throws Exception {
        login("budi");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btDuel).performClick();
        // The intent Main started is handed to buildActivity, so DuelBuat receives Main's extras
        // such as "ROOM".
        ActivityController<DuelBuat> room = Robolectric.buildActivity(DuelBuat.class, shadowOf(main).getNextStartedActivity()).setup();
        await(() -> text(room.get(), R.id.nickAlly).equals("@budi"));
        return room;
    }

    /** The first open room in siti's Main, once it is listed. */
    static View listedRoom() throws Exception {
        login("siti");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvDuel);
        await(() -> {
            // A RecyclerView attaches child views only after measure and layout, so each check
            // runs both at a fixed 480×800 size until exactly one row is attached.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 1;
        });
        return list.getChildAt(0);
    }

    @Test
    public void aNewDuelWaitsWithItsCreatorAndIsListedForOthers() throws Exception {
        DuelBuat room = create().get();
        assertEquals("Sukamaju", text(room, R.id.lokasiAlly));
        assertEquals(View.VISIBLE, room.findViewById(R.id.waiting).getVisibility());

        View listed = listedRoom();
        assertEquals("Duel " + room.getIntent().getStringExtra("ROOM"), text(listed, R.id.lblNoDuel));
        assertEquals("@budi", text(listed, R.id.lblNick));
        assertEquals("Sukamaju", text(listed, R.id.lblLokasi));
    }

    @Test
    public void joiningShowsBothRoomsTheOpponentThenTheQuestionsOpenTheDuel() throws Exception {
        DuelBuat creator = create().get();
        listedRoom().performClick();
        DuelBuat joiner = next(creator, DuelBuat.class);
        // The joiner's DuelBuat is told apart from the creator's only by the "JOIN" value of its
        // "STATE" extra.
        assertEquals("JOIN", joiner.getIntent().getStringExtra("STATE"));

        await(() -> text(creator, R.id.nickEnemy).equals("@siti") && text(joiner, R.id.nickEnemy).equals("@siti"));
        assertEquals(View.VISIBLE, creator.findViewById(R.id.enemy).getVisibility());
        assertEquals("@budi", text(joiner, R.id.nickAlly));
        // DuelRun starts from Launcher.DUELSOAL, so the five questions must be there before the
        // clock moves.
        await(() -> Launcher.DUELSOAL.size() == 5);

        tick(1);
        assertTrue(creator.isFinishing());
        assertTrue(joiner.isFinishing());
        DuelRun run = next(creator, DuelRun.class);
        assertEquals("@budi", text(run, R.id.nickAlly));
        assertEquals("@siti", text(run, R.id.nickEnemy));
        assertEquals("Sukamaju", text(run, R.id.lokasiEnemy));
    }

    @Test
    public void aCreatorWhoRunsAwayStopsTheWaitingClock() throws Exception {
        ActivityController<DuelBuat> room = create();
        tick(5);
        room.get().findViewById(R.id.btKabur).performClick();
        assertTrue(room.get().isFinishing());
        // After the room is destroyed, its timer text is recorded and must stay the same through
        // 60 more ticks, which shows the waiting clock stopped with the room.
        room.pause().stop().destroy();
        String waited = text(room.get(), R.id.lblTimer);
        tick(60);
        assertEquals(waited, text(room.get(), R.id.lblTimer));
    }

    static void answer(DuelRun run, String jawaban) {
        ((EditText) run.findViewById(R.id.etJawab)).setText(jawaban);
        run.findViewById(R.id.btJawab).performClick();
    }

    @Test
    public void rightAnswersScoreAndTheResultFollowsBothScores() throws Exception {
        login("budi");
        Launcher.DUELSOAL.clear();
        // Questions "Soal 1" to "Soal 5" with answers "J1" to "J5" are keyed "1" to "5". They are
        // filled before DuelRun is built, so it opens on "Soal 1".
        for (int i = 1; i <= 5; i++) {
            HashMap<String, Object> soal = new HashMap<>();
            soal.put("soal", "Soal " + i);
            soal.put("jawaban", "J" + i);
            Launcher.DUELSOAL.put(String.valueOf(i), soal);
        }
        Intent intent = new Intent().putExtra("ROOM", "424242").putExtra("nALLY", "budi").putExtra("lALLY", "Sukamaju")
                .putExtra("nENEMY", "siti").putExtra("lENEMY", "Sukamaju");
        DuelRun run = Robolectric.buildActivity(DuelRun.class, intent).setup().get();
        assertEquals("Soal 1", text(run, R.id.lblSoal));

        // A blank answer only raises a toast and keeps the same question.
        answer(run, " ");
        assertEquals("Jawaban belum diisi!", ShadowToast.getTextOfLatestToast());
        assertEquals("Soal 1", text(run, R.id.lblSoal));
        // Expected score 3: "J2" and "J4" are right, "salah" and "J9" (against "J5") are wrong, so
        // "j1" must count as a match for "J1".
        for (String jawaban : new String[]{"j1", "J2", "salah", "J4", "J9"}) answer(run, jawaban);
        assertEquals("Benar: 3", text(run, R.id.lblSkor));
        // After the fifth answer the answer panel hides, and the result now waits for the
        // opponent's score.
        assertEquals(View.GONE, run.findViewById(R.id.panelJawab).getVisibility());

        DatabaseReference enemy = FirebaseDatabase.getInstance().getReference().child("duel").child("run").child("424242").child("s2");
        // Against the own score of 3, an opponent s2 of 2, 3 and 4 gives MENANG, SERI and KALAH in
        // turn, and lblSoal shows the pair as "Skor 3 - 2".
        enemy.setValue(2);
        await(() -> text(run, R.id.lblHasil).equals("MENANG"));
        assertEquals("Skor 3 - 2", text(run, R.id.lblSoal));
        assertEquals(View.VISIBLE, run.findViewById(R.id.btKembali).getVisibility());
        enemy.setValue(3);
        await(() -> text(run, R.id.lblHasil).equals("SERI"));
        enemy.setValue(4);
        await(() -> text(run, R.id.lblHasil).equals("KALAH"));
    }
}
