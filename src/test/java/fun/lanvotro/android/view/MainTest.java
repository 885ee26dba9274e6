/*
 * Seeds two chat rows into the "obrolan" Firebase node, then opens Main as budi and checks how its
 * lvObrolan list draws three kinds of row: another player's row, a row with scope "1", and the
 * user's own sent row. pesan writes rows in the shape that Main's list reads. The two seeded rows
 * must be listed before sending, so the own row lands at position 2.
 */
package fun.lanvotro.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.AppTest;
import fun.lanvotro.android.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTest {

    /**
     * Each call adds one row with the keys usr, msg, time and scope under a fresh push key, so
     * repeated calls never overwrite each other, and rows sort in the order they were pushed.
     */
    static void pesan(String usr, String msg, String time, String scope) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("usr", usr);
        row.put("msg", msg);
        row.put("time", time);
        row.put("scope", scope);
        FirebaseDatabase.getInstance().getReference().child("obrolan").push().setValue(row);
    }

    @Test
    public void theChatShowsOwnRowsOtherPlayersAndTheGameMaster() throws Exception {
        login("budi");
        // siti's row carries today's date, and the row is later expected to show only "08:15:00".
        // The scope "1" row has another date and keeps its full timestamp.
        pesan("siti", "Halo semua", AppConfig.getDate() + " 08:15:00", "0");
        pesan("admin", "Selamat datang", "2031-01-01 09:00:00", "1");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lvObrolan);
        await(() -> list.getAdapter().getCount() == 2);

        // The blank "  " send must not post anything: the count goes from 2 to 3 after both sends,
        // not to 4, and lblJawab is empty afterwards.
        send(main, "  ");
        send(main, "Halo juga");
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("", text(main, R.id.lblJawab));

        View siti = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, siti.findViewById(R.id.player).getVisibility());
        // imgPlayer holds the upper-case first letter, so "siti" gives "S". The scope "1" row
        // leaves it empty and shows lblGM instead.
        assertEquals("S", text(siti, R.id.imgPlayer));
        assertEquals("siti", text(siti, R.id.lblNamaPlayer));
        assertEquals(View.GONE, siti.findViewById(R.id.lblGM).getVisibility());
        assertEquals("08:15:00", text(siti, R.id.lblTimeP));

        View gm = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, gm.findViewById(R.id.lblGM).getVisibility());
        assertEquals("", text(gm, R.id.imgPlayer));
        assertEquals("2031-01-01 09:00:00", text(gm, R.id.lblTimeP));

        View own = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, own.findViewById(R.id.anda).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.player).getVisibility());
        assertEquals("Halo juga", text(own, R.id.lblAnda));
        // The own row's time comes from the clock at send time, so only its hh:mm:ss pattern is
        // checked.
        assertTrue(text(own, R.id.lblTimeA).matches("\\d\\d:\\d\\d:\\d\\d"));
    }
}
