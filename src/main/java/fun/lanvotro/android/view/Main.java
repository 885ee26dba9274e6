/*
 * A logged-in player gets buttons, a duel room list and a chat. Both lists follow Firebase through
 * value listeners that are registered in onCreate and removed in onDestroy. Each listener rebuilds
 * its whole list from the snapshot on every change and then notifies its adapter. Creating a room
 * or joining one opens DuelBuat with a room number and the state CREATE or JOIN. The service
 * intent is kept in the static Launcher.intent, and resume and pause are reported to Launcher.
 */
package fun.lanvotro.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.WoloService;
import fun.lanvotro.android.adapter.DuelAdapter;
import fun.lanvotro.android.adapter.ObrolanAdapter;
import fun.lanvotro.android.lib.FillListView;
import fun.lanvotro.android.model.m_auth;
import fun.lanvotro.android.model.m_duel;
import fun.lanvotro.android.view.authentication.Login;
import fun.lanvotro.android.view.duel.DuelBuat;
import fun.lanvotro.android.view.harian.HarianHome;
import fun.lanvotro.android.view.statistik.Statistik;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Home screen. With no player logged in it opens Login and closes itself; otherwise it starts
 * WoloService, which follows the quiz schedule, lists the open duel rooms of other players and
 * shows the general chat.
 */
public class Main extends AppCompatActivity {
    /**
     * Read afresh for the player's name and village on each send, join and room update.
     */
    m_auth auth;

    DatabaseReference firebaseDB;
    /**
     * Kept so onDestroy can remove exactly these listeners. Both stay null when onCreate returns
     * early for a logged-out player.
     */
    ValueEventListener roomListener, obrolanListener;

    /**
     * Owned by this activity and shared with the adapters, which see the changes made in place.
     */
    ArrayList<m_duel> rooms = new ArrayList<>();
    DuelAdapter duelAdapter;

    ArrayList<HashMap<String, Object>> obrolan = new ArrayList<>();
    ObrolanAdapter obrolanAdapter;
    EmojiconEditText lblPesan;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new m_auth(this);
        // The early return skips setContentView and every listener, so onDestroy must cope with
        // null fields.
        if (!auth.isLogged()) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Launcher.intent = new Intent(this, WoloService.class);
        startService(Launcher.intent);
        firebaseDB = FirebaseDatabase.getInstance().getReference();

        findViewById(R.id.btHarian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Main.this, HarianHome.class));
            }
        });
        findViewById(R.id.btStatistik).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Main.this, Statistik.class));
            }
        });
        findViewById(R.id.btDuel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nextInt(900000) gives 0 to 899999, so room numbers have six digits from 100000
                // to 999999, e.g. 42 gives 100042.
                duel(String.valueOf(100000 + new Random().nextInt(900000)), "CREATE");
            }
        });

        // Joining a room starts its run with both players and takes it off the open list.
        duelAdapter = new DuelAdapter(this, rooms, new DuelAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(m_duel item, int position) {
                // The room key is reused as the duel/run key, so creator and joiner meet under the
                // same node.
                String ROOM = String.valueOf(item.getNomor());
                HashMap<String, Object> run = new HashMap<>();
                run.put("p1", item.getNick());
                run.put("d1", item.getLokasi());
                // p2 and d2 are the joiner's name and village name, paired with p1 and d1 copied
                // from the room.
                run.put("p2", auth.getAkun().akun_nama);
                run.put("d2", auth.getAkun().akun_desa_nama);
                firebaseDB.child("duel").child("run").child(ROOM).setValue(run);
                // Removing the room makes each open Main's room listener rebuild without it, so
                // other players' lists stop offering it.
                firebaseDB.child("duel").child("room").child(ROOM).removeValue();
                duel(ROOM, "JOIN");
            }
        });
        RecyclerView rvDuel = (RecyclerView) findViewById(R.id.rvDuel);
        rvDuel.setLayoutManager(new LinearLayoutManager(this));
        rvDuel.setAdapter(duelAdapter);

        // General chat: rows under "obrolan", each with usr, msg, time and scope.
        obrolanAdapter = new ObrolanAdapter(this, obrolan);
        ((FillListView) findViewById(R.id.lvObrolan)).setAdapter(obrolanAdapter);
        lblPesan = (EmojiconEditText) findViewById(R.id.lblJawab);
        new EmojIconActions(this, findViewById(android.R.id.content), lblPesan, (ImageView) findViewById(R.id.btEmoji)).ShowEmojIcon();
        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = lblPesan.getText().toString().trim();
                // A message that is empty after trimming is not sent.
                if (msg.equalsIgnoreCase("")) return;
                HashMap<String, Object> row = new HashMap<>();
                row.put("usr", auth.getAkun().akun_nama);
                row.put("msg", msg);
                row.put("time", AppConfig.getDateTime());
                row.put("scope", "0");
                // push adds a child under a newly generated key, so messages never overwrite each
                // other. Firebase push keys sort by creation time and snapshot children come in
                // key order, so the chat reads oldest first, including this player's own message
                // once the listener fires.
                firebaseDB.child("obrolan").push().setValue(row);
                lblPesan.setText("");
            }
        });
        obrolanListener = firebaseDB.child("obrolan").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                // Each change rebuilds the list from the whole node instead of patching it.
                obrolan.clear();
                for (DataSnapshot pesan : data.getChildren()) {
                    // Children that are not maps, such as a bare string, are skipped.
                    if (!(pesan.getValue() instanceof Map)) continue;
                    HashMap<String, Object> row = new HashMap<>();
                    for (Map.Entry<?, ?> field : ((Map<?, ?>) pesan.getValue()).entrySet()) {
                        // Entries are copied into a String-keyed map because the snapshot's map is
                        // loosely typed.
                        row.put(field.getKey().toString(), field.getValue());
                    }
                    obrolan.add(row);
                }
                obrolanAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR OBROLAN", databaseError.getMessage());
            }
        });

        roomListener = firebaseDB.child("duel").child("room").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                rooms.clear();
                for (DataSnapshot room : data.getChildren()) {
                    // A room whose value is not a map is read as empty, so its nick and location
                    // both come from NullString of null.
                    Map<?, ?> value = room.getValue() instanceof Map ? (Map<?, ?>) room.getValue() : new HashMap<>();
                    String nick = AppConfig.NullString(value.get("p1"));
                    // Rooms whose p1 matches this player's name, ignoring case, are left out, so a
                    // player never sees their own room.
                    if (nick.equalsIgnoreCase(auth.getAkun().akun_nama)) continue;
                    m_duel item = new m_duel();
                    // Room keys must be numeric; any other key makes parseLong throw
                    // NumberFormatException inside the listener.
                    item.setNomor(Long.parseLong(room.getKey()));
                    item.setNick(nick);
                    item.setLokasi(AppConfig.NullString(value.get("d1")));
                    rooms.add(item);
                }
                duelAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR DUEL ROOM", databaseError.getMessage());
            }
        });
    }

    private void duel(String ROOM, String STATE) {
        Intent i = new Intent(Main.this, DuelBuat.class);
        i.putExtra("ROOM", ROOM);
        i.putExtra("STATE", STATE);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Launcher.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Launcher.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // roomListener is null only when onCreate returned early, and then firebaseDB is null too,
        // so this check guards both removals.
        if (roomListener != null) {
            firebaseDB.child("duel").child("room").removeEventListener(roomListener);
            firebaseDB.child("obrolan").removeEventListener(obrolanListener);
        }
    }
}
