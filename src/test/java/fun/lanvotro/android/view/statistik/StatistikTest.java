/*
 * Checks the Statistik leaderboard opened from Main, against the test server, a stub HttpServer
 * that returns a partial reply, and a socket that never answers. open logs in, clicks btStatistik
 * and waits for the overlay to go. rank reads a row's rank as either its medal's drawable resource
 * or its number text, and row builds a row view from lvData's adapter. btKota and btKecamatan
 * switch the list between levels, while the header keeps the user's own name, rank, points and
 * W/D/L line. Tests that point AppConfig.SERVER_API elsewhere restore it in finally, since it is a
 * static field seen by later tests.
 */
package fun.lanvotro.android.view.statistik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.AppTest;
import fun.lanvotro.android.R;
import fun.lanvotro.android.view.Main;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StatistikTest extends AppTest {

    static Statistik open(String username) throws Exception {
        login(username);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btStatistik).performClick();
        Statistik statistik = next(main, Statistik.class);
        await(() -> statistik.findViewById(R.id.overlay).getVisibility() == View.GONE);
        return statistik;
    }

    /** The rank a row shows: its medal's resource, or its number. */
    static Object rank(View row) {
        ImageView medal = (ImageView) row.findViewById(R.id.imgRank);
        // The cast to Object lets the conditional yield either the Integer resource id or the
        // String, so callers compare against R.drawable ids and "4" alike.
        return medal.getVisibility() == View.VISIBLE ? (Object) shadowOf(medal.getDrawable()).getCreatedFromResId() : text(row, R.id.lblRank);
    }

    static View row(Statistik statistik, int position) {
        ListView list = (ListView) statistik.findViewById(R.id.lvData);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theTabsListTheirPlayersWithMedalsThenNumbersAndThePlayersOwnRank() throws Exception {
        Statistik statistik = open("rudi");
        // findViewById on the decor view returns the first matching view in the whole window,
        // which the test reads as the user's own header.
        View header = statistik.getWindow().getDecorView();
        assertEquals(1, ((ListView) statistik.findViewById(R.id.lvData)).getAdapter().getCount());
        // rudi is first in the opening one-entry list, shown with ic_first, but he is fourth in
        // the btKota list below.
        assertEquals(R.drawable.ic_first, rank(header));
        assertEquals("W: 1\t\t\tD: 0\t\t\tL: 5", text(header, R.id.lblStatus));

        statistik.findViewById(R.id.btKota).performClick();
        assertEquals(4, ((ListView) statistik.findViewById(R.id.lvData)).getAdapter().getCount());
        assertEquals("siti", text(row(statistik, 0), R.id.lblNama));
        assertEquals("21", text(row(statistik, 0), R.id.lblPoin));
        assertEquals(R.drawable.ic_first, rank(row(statistik, 0)));
        assertEquals(R.drawable.ic_second, rank(row(statistik, 1)));
        assertEquals(R.drawable.ic_third, rank(row(statistik, 2)));
        // Positions 0 to 2 get the three medals; position 3 shows its rank as the number "4", one
        // more than the position.
        assertEquals("4", rank(row(statistik, 3)));
        assertEquals("rudi", text(row(statistik, 3), R.id.lblNama));
        // The header now gives rudi's rank in the Kota list, "4", instead of the medal it showed
        // before.
        assertEquals("4", rank(header));

        statistik.findViewById(R.id.btKecamatan).performClick();
        assertEquals(1, ((ListView) statistik.findViewById(R.id.lvData)).getAdapter().getCount());
    }

    @Test
    public void pullingDownReloadsTheStandings() throws Exception {
        Statistik statistik = open("budi");
        assertEquals("W: 5\t\t\tD: 1\t\t\tL: 2", text(statistik, R.id.lblStatus));

        HashMap<String, Object> duel = new HashMap<>();
        duel.put("p1", "budi");
        duel.put("p2", "siti");
        duel.put("s1", 4);
        duel.put("s2", 1);
        // A finished duel with budi 4 against siti 1 is written under duel/run, so the refresh
        // should count one more win for budi.
        FirebaseDatabase.getInstance().getReference().child("duel").child("run").child("777777").setValue(duel);
        tick(0); // the server counts the duel

        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called directly, in place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(statistik.findViewById(R.id.layout))).onRefresh();
        // After the refresh, budi's wins go from 5 to 6 and his points read "19".
        await(() -> text(statistik, R.id.lblStatus).equals("W: 6\t\t\tD: 1\t\t\tL: 2"));
        assertEquals("19", text(statistik, R.id.lblPoin));
    }

    /** A reply that lacks levels, as a failed load, leaves empty tabs and the header blank. */
    @Test
    public void aReplyMissingLevelsLeavesThemEmpty() throws Exception {
        login("budi");
        String api = AppConfig.SERVER_API;
        // Port 0 lets the system choose a free port, bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The reply has status 1 but data holds only an empty "kelurahan", so both tabs stay
            // empty and lblNama is blank.
            byte[] body = "{\"status\": 1, \"data\": {\"kelurahan\": []}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppConfig.SERVER_API = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Statistik statistik = Robolectric.buildActivity(Statistik.class).setup().get();
            await(() -> statistik.findViewById(R.id.overlay).getVisibility() == View.GONE);
            assertEquals(0, ((ListView) statistik.findViewById(R.id.lvData)).getAdapter().getCount());
            statistik.findViewById(R.id.btKota).performClick();
            assertEquals(0, ((ListView) statistik.findViewById(R.id.lvData)).getAdapter().getCount());
            assertEquals("", text(statistik, R.id.lblNama));
        } finally {
            AppConfig.SERVER_API = api;
            server.stop(0);
        }
    }

    @Test
    public void aLoadThatHangsOffersRetryAndCancelAfterEightSeconds() throws Exception {
        login("budi");
        String api = AppConfig.SERVER_API;
        // The ServerSocket takes connections into its backlog of 10 but never reads or replies, so
        // the request hangs.
        try (ServerSocket hanging = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            AppConfig.SERVER_API = "http://127.0.0.1:" + hanging.getLocalPort() + "/";
            Statistik statistik = Robolectric.buildActivity(Statistik.class).setup().get();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertEquals("Menghitung Statistik...", text(loading.getWindow().getDecorView(), R.id.message));
            // While the load is pending, the dialog shows only its message, with the action row
            // hidden.
            assertEquals(View.GONE, loading.findViewById(R.id.layoutAction).getVisibility());

            // After 8 s the action row appears. btnOK finishes this Statistik and starts a new
            // one, which hangs the same way; btnBATAL after another 8 s only finishes it.
            tick(8);
            assertEquals(View.VISIBLE, loading.findViewById(R.id.layoutAction).getVisibility());
            assertEquals(View.VISIBLE, loading.findViewById(R.id.btnOK).getVisibility());
            loading.findViewById(R.id.btnOK).performClick();
            assertTrue(statistik.isFinishing());
            Statistik again = next(statistik, Statistik.class);

            tick(8);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnBATAL).performClick();
            assertTrue(again.isFinishing());
        } finally {
            // The server address is restored even if an assertion fails.
            AppConfig.SERVER_API = api;
        }
    }
}
