package fun.lanvotro.android.view.harian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import fun.lanvotro.android.AppTest;
import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.view.Main;
import fun.lanvotro.server.ApiServer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HarianHomeTest extends AppTest {

    @Test
    public void countdownThenQuestionAndAnswersThenTheWinner() throws Exception {
        Main main = home();
        String id = ApiServer.jadwal(clock(120), clock(240), 50000, "Ibu kota Indonesia?", "Jakarta");
        await(() -> {
            tick(1);
            return id.equals(Launcher.IDKUIS);
        });
        main.findViewById(R.id.btHarian).performClick();
        HarianHome home = next(main, HarianHome.class);
        tick(1);
        assertEquals("Kuis Berikutnya dalam ", text(home, R.id.lblEndInfo));
        assertTrue(text(home, R.id.lblEnd).matches("00:01:5\\d"));
        assertEquals(View.GONE, home.findViewById(R.id.footer).getVisibility());

        tick(120);
        assertEquals("Ibu kota Indonesia?", text(home, R.id.lblSoal));
        assertEquals("Rp 50.000", text(home, R.id.lblReward));
        assertEquals("1", text(home, R.id.lblPeople));
        assertEquals(View.VISIBLE, home.findViewById(R.id.footer).getVisibility());

        ListAdapter answers = ((ListView) home.findViewById(R.id.lvData)).getAdapter();
        send(home, "  ");
        assertEquals(0, answers.getCount());
        send(home, "Bandung");
        send(home, "jakarta");
        await(() -> answers.getCount() == 2 && "0".equals(((Map<?, ?>) answers.getItem(1)).get("scope")));
        assertEquals("jakarta", ((Map<?, ?>) answers.getItem(1)).get("msg"));
        assertEquals("budi", ((Map<?, ?>) answers.getItem(0)).get("usr"));

        tick(120);
        assertTrue(home.isFinishing());
        HarianHome after = next(home, HarianHome.class);
        tick(1);
        assertEquals("SELESAI", text(after, R.id.lblEnd));
        await(() -> text(after, R.id.lblSoal).equals("Pemenang: @budi (Sukamaju)"));
        assertEquals(id, Launcher.LASTIDKUIS);
    }

    @Test
    public void withNoQuizTodayItSaysSo() throws Exception {
        home();
        HarianHome home = Robolectric.buildActivity(HarianHome.class).setup().get();
        tick(3);
        assertEquals("Maaf, Hari ini tidak Ada Kuis Harian ", text(home, R.id.lblEndInfo));
    }
}
