/*
 * Copies the duel's questions into a list in key order and walks it with index, counting right
 * answers in benar. Each tap of btJawab checks one answer and moves on. The last answer hides the
 * answer panel, writes the count under this player's score key, and adds a listener on the run
 * node. That listener stays silent until both s1 and s2 exist, then shows the result. onDestroy
 * removes it.
 */
package fun.lanvotro.android.view.duel;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.model.m_auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The duel itself: the questions that DuelBuat loaded into Launcher.DUELSOAL, one at a time. After
 * the last, the player's number of right answers goes under "duel/run/ROOM", as "s1" for p1 and
 * "s2" for p2; once both are there the result shows.
 */
public class DuelRun extends AppCompatActivity {

    m_auth auth;

    DatabaseReference firebaseDB;
    ValueEventListener mListener;

    /**
     * SKOR is s1 or s2, chosen once in onCreate.
     */
    String ROOM, SKOR;
    ArrayList<HashMap<String, Object>> soal;
    /**
     * index is the 0-based question on show; benar counts right answers so far.
     */
    int index = 0, benar = 0;

    TextView lblSoal, lblSkor, lblHasil;
    EditText etJawab;
    View panelJawab, btKembali;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fade on entry matches the fade out in back.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_duel_run);

        auth = new m_auth(DuelRun.this);
        firebaseDB = FirebaseDatabase.getInstance().getReference();

        ROOM = getIntent().getStringExtra("ROOM");
        String nAlly = getIntent().getStringExtra("nALLY");
        ((TextView) findViewById(R.id.nickAlly)).setText("@" + nAlly);
        ((TextView) findViewById(R.id.lokasiAlly)).setText(getIntent().getStringExtra("lALLY"));
        ((TextView) findViewById(R.id.nickEnemy)).setText("@" + getIntent().getStringExtra("nENEMY"));
        ((TextView) findViewById(R.id.lokasiEnemy)).setText(getIntent().getStringExtra("lENEMY"));
        findViewById(R.id.enemy).setVisibility(View.VISIBLE);
        // The player is p1, and writes s1, when the account name equals nALLY ignoring case; any
        // other name gives s2. A null akun_nama throws here.
        SKOR = auth.getAkun().akun_nama.equalsIgnoreCase(nAlly) ? "s1" : "s2";

        // In the order of their keys.
        soal = new ArrayList<>(new TreeMap<>(Launcher.DUELSOAL).values());

        lblSoal = (TextView) findViewById(R.id.lblSoal);
        lblSkor = (TextView) findViewById(R.id.lblSkor);
        lblHasil = (TextView) findViewById(R.id.lblHasil);
        etJawab = (EditText) findViewById(R.id.etJawab);
        panelJawab = findViewById(R.id.panelJawab);
        btKembali = findViewById(R.id.btKembali);
        findViewById(R.id.btJawab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jawab();
            }
        });
        // The first question shows at once; an empty DUELSOAL makes soal.get(0) throw.
        showSoal();
    }

    private void showSoal() {
        // Counted from 1: at index 2 of 5 questions with 1 right, it reads Soal 3/5 - Benar: 1.
        lblSkor.setText("Soal " + (index + 1) + "/" + soal.size() + " - Benar: " + benar);
        lblSoal.setText(AppConfig.NullString(soal.get(index).get("soal")));
    }

    private void jawab() {
        String jawaban = etJawab.getText().toString().trim();
        // A blank answer only shows a toast, keeping the same question with index and benar
        // unchanged.
        if (jawaban.equalsIgnoreCase("")) {
            Toast.makeText(DuelRun.this, "Jawaban belum diisi!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both sides are trimmed and compared ignoring case, so " jakarta " matches Jakarta.
        if (jawaban.equalsIgnoreCase(AppConfig.NullString(soal.get(index).get("jawaban")).trim())) benar++;
        etJawab.setText("");
        // index moves on whether the answer was right or wrong, so each question gets one try.
        index++;
        if (index < soal.size()) {
            showSoal();
            return;
        }

        panelJawab.setVisibility(View.GONE);
        lblSkor.setText("Benar: " + benar);
        lblSoal.setText("Menunggu Lawan...");
        // The score is written before the listener is added. Firebase applies local writes at
        // once, so the listener's first snapshot already holds this player's own score.
        firebaseDB.child("duel").child("run").child(ROOM).child(SKOR).setValue(benar);
        mListener = firebaseDB.child("duel").child("run").child(ROOM).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                Map<?, ?> run = data.getValue() instanceof Map ? (Map<?, ?>) data.getValue() : new HashMap<>();
                // Until the other score arrives nothing changes; when the opponent writes it, this
                // runs again.
                if (run.get("s1") == null || run.get("s2") == null) return;
                int mine = AppConfig.NullNumber(run.get(SKOR));
                int enemy = AppConfig.NullNumber(run.get(SKOR.equals("s1") ? "s2" : "s1"));
                // 4 vs 3 gives MENANG, 3 vs 3 gives SERI and 2 vs 3 gives KALAH.
                lblHasil.setText(mine > enemy ? "MENANG" : mine == enemy ? "SERI" : "KALAH");
                lblSoal.setText("Skor " + mine + " - " + enemy);
                btKembali.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR DUEL RUN", databaseError.getMessage());
            }
        });
    }

    /**
     * Public with a View parameter, the form a layout onClick handler takes; the fade out mirrors
     * the fade in on entry.
     */
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.nothing, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mListener is set only after the last answer, so leaving earlier leaves nothing to
        // remove.
        if (mListener != null) {
            firebaseDB.child("duel").child("run").child(ROOM).removeEventListener(mListener);
        }
    }
}
