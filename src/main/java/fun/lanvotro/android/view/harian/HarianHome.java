/*
 * Android screen for the daily quiz: a repeating one-second CountDownTimer reads the current quiz
 * from Launcher.NOWKUIS and moves the screen between a waiting countdown, a live round and a
 * finished view. During a live round it subscribes to Firebase nodes for the question, the
 * audience and the answers, and typed answers go out through Connector. The waiting and finished
 * views instead show the previous quiz's winner and answers. The adapter always renders the shared
 * chat list, and the waiting, progress and finish flags make sure each view switch runs once per
 * change of state. onDestroy stops the timer and detaches every Firebase listener.
 */
package fun.lanvotro.android.view.harian;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.adapter.KuisAdapter;
import fun.lanvotro.android.lib.Connector;
import fun.lanvotro.android.lib.Database;
import fun.lanvotro.android.model.m_auth;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Listener references are kept beside their DatabaseReference so each one can be detached from the
 * same node it was added to.
 */
public class HarianHome extends AppCompatActivity {

    Database    db;
    /**
     * setTimer joins today's date string with the quiz's start and end times, so parsing succeeds
     * only when that combined text matches this pattern.
     */
    DateFormat  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * These hold the start and end of the current quiz, rebuilt from Launcher's date on every
     * tick.
     */
    Date date1, date2;

    m_auth      auth;
    Connector   conn;
    KuisAdapter adapter;

    LinearLayout    panelTimer, panelPeople, panelReward, panelEnd;
    TextView        lblEnd, lblTimer, lblPeople, lblReward, lblEndInfo, lblSoal, btStatistik;
    ListView        lvData;
    FrameLayout     footer;

    DatabaseReference firebaseDB, refSoal, refAudiensi, refJawab, refWinner, refLast;
    ValueEventListener lastListener, soalListener, audiensiListener, jawabListener, winnerListener;
    CountDownTimer countDownTimer;

    EmojiconEditText lblJawab;
    ImageView btEmoji;
    EmojIconActions emojIcon;
    ImageView btSend;
    View rootView;

    /**
     * This starts as "-" and is set to Launcher.IDKUIS in onCreate. Each tick compares it again,
     * and a mismatch reloads the screen.
     */
    String  ACTIVEID    = "-", REWARD;
    ArrayList<HashMap<String, Object>> data = new ArrayList<>();
    /**
     * Backing list of the adapter, refilled by the answer listeners and by locally sent messages.
     */
    ArrayList<HashMap<String, Object>> chat = new ArrayList<>();
    NotificationManager             notificationManager;

    /**
     * After the first timed tick, exactly one flag is true. A show method runs only when its flag
     * is false, so panels and listeners are set up once per state and not every second.
     */
    boolean waiting = false, progress = false, finish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_harian_home);

        db                  = new Database(this);
        auth                = new m_auth(this);
        conn                = new Connector(this);
        firebaseDB          = FirebaseDatabase.getInstance().getReference();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's pending notifications as soon as the quiz screen opens.
        notificationManager.cancelAll();

        rootView        = findViewById(R.id.rootView);
        panelTimer      = (LinearLayout) findViewById(R.id.panelTimer);
        panelPeople     = (LinearLayout) findViewById(R.id.panelPeople);
        panelReward     = (LinearLayout) findViewById(R.id.panelReward);
        panelEnd        = (LinearLayout) findViewById(R.id.panelEnd);
        lblEnd          = (TextView) findViewById(R.id.lblEnd);
        lblTimer        = (TextView) findViewById(R.id.lblTimer);
        lblPeople       = (TextView) findViewById(R.id.lblPeople);
        lblReward       = (TextView) findViewById(R.id.lblReward);
        lblEndInfo      = (TextView) findViewById(R.id.lblEndInfo);
        lblSoal         = (TextView) findViewById(R.id.lblSoal);
        btStatistik     = (TextView) findViewById(R.id.btStatistik);
        lvData          = (ListView) findViewById(R.id.lvData);
        footer          = (FrameLayout) findViewById(R.id.footer);
        lblJawab        = (EmojiconEditText) findViewById(R.id.lblJawab);
        btEmoji         = (ImageView) findViewById(R.id.btEmoji);
        // Attaches the emoji picker to the answer field, with btEmoji as its toggle. The keyboard
        // callbacks below do nothing.
        emojIcon        = new EmojIconActions(this, rootView, lblJawab, btEmoji);
        emojIcon.ShowEmojIcon();
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
            }

            @Override
            public void onKeyboardClose() {
            }
        });

        btSend          = (ImageView) findViewById(R.id.btSend);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hide the soft keyboard if a view has focus
                View vw = HarianHome.this.getCurrentFocus();
                if (vw != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                }

                // Messages that are empty or contain only whitespace are dropped without being
                // sent.
                if (!lblJawab.getText().toString().trim().equalsIgnoreCase("")) {
                    String msg = lblJawab.getText().toString().trim();
                    HashMap<String, Object> row = new HashMap<>();
                    row.put("usr", auth.getAkun().akun_nama);
                    row.put("msg", msg);
                    row.put("time", AppConfig.getTime());
                    // The message is added to the list locally so it appears at once. The next
                    // change on the answers node replaces the whole list with the server's copy.
                    chat.add(row);
                    adapter.notifyDataSetChanged();
                    // The answer is passed to conn.setKuis with the quiz id from Launcher, not
                    // ACTIVEID. These differ only during the tick that triggers a reload.
                    conn.setKuis(Launcher.IDKUIS, msg);
                    lblJawab.setText("");
                }
            }
        });

        adapter = new KuisAdapter(HarianHome.this, chat);
        lvData.setAdapter(adapter);

        // Records the quiz id this instance was built for. If Launcher.IDKUIS was empty at this
        // point, the reload check in onTick never fires.
        ACTIVEID    = Launcher.IDKUIS;
        db.Open();
        // Today's quiz list is used only for the "no quiz today" message, shown while it is
        // empty.
        data    = db.getKuis(Launcher.clock.getDateString());
        // The check uses only today's locally stored quiz list. NOWKUIS may still fill in later
        // and overwrite these labels.
        if (data.size()<=0) {
            lblEndInfo.setText("Maaf, Hari ini tidak Ada Kuis Harian ");
            lblEnd.setText("");
        }

        // The timer runs for 24 * 60 * 1000 = 1,440,000 ms, which is 24 minutes, and ticks every
        // 1000 ms. onFinish starts it again, so the screen keeps updating until onDestroy.
        countDownTimer = new CountDownTimer(24 * 60 * 1000, 1000) {
            @Override
            public void onTick(long arg0) {
                // When Launcher switches to another quiz, the timer is cancelled and the activity
                // restarts through its own intent, so every listener is rebuilt for the new id.
                if (!ACTIVEID.equalsIgnoreCase("") && !ACTIVEID.equalsIgnoreCase(Launcher.IDKUIS)) {
                    // RELOAD ACTIVITY
                    cancel();
                    finish();
                    startActivity(getIntent());
                }

                // A non-empty NOWKUIS means a current quiz is known, and setTimer drives the
                // labels from its times.
                if (Launcher.NOWKUIS.size()>0) {
                   setTimer(Launcher.NOWKUIS);
                }else if (data.size()>0) {
                    lblEndInfo.setText("Mohon Menunggu...");
                    lblEnd.setText("");
                    lblSoal.setText("");
                }
            }

            @Override
            public void onFinish() {
                start();
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer and the Firebase listeners, which would otherwise keep updating this
        // closed screen and reopen it when the quiz changes.
        countDownTimer.cancel();
        // Each listener field stays null until its show method has run, so only the listeners that
        // were actually attached get removed.
        if (soalListener != null) refSoal.removeEventListener(soalListener);
        if (audiensiListener != null) refAudiensi.removeEventListener(audiensiListener);
        if (jawabListener != null) refJawab.removeEventListener(jawabListener);
        if (winnerListener != null) refWinner.removeEventListener(winnerListener);
        if (lastListener != null) refLast.removeEventListener(lastListener);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper lets the library apply its configured fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void back(View v){
        finish();
        // Uses the same exit animation as onBackPressed, so both ways of leaving look alike.
        overridePendingTransition(R.anim.nothing, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, android.R.anim.fade_out);
    }

    private void setTimer(HashMap<String, Object> data){
        // Here data is the map passed in from Launcher.NOWKUIS, which shadows the field of today's
        // list. "hadiah", "mulai" and "selesai" must all be present, or the toString calls throw.
        REWARD  = data.get("hadiah").toString();
        try {
            // For example, date string "2020-01-05" and mulai "08:00:00" give "2020-01-05
            // 08:00:00". A time without seconds makes parse throw.
            date1   = df.parse(Launcher.clock.getDateString() + " " + data.get("mulai").toString());
            date2   = df.parse(Launcher.clock.getDateString() + " " + data.get("selesai").toString());

            long diff1  = date1.getTime() - Launcher.clock.getDate().getTime();
            // A start time at or after now means the quiz has not begun. The state becomes
            // waiting, and the labels count down to the start.
            if (diff1 >= 0) {
                // BELUM MULAI
                if (!waiting) {
                    showWaiting();
                    waiting     = true;
                    progress    = false;
                    finish      = false;
                }

                long milliSeconds = date1.getTime() - Launcher.clock.getDate().getTime();
                // Example: 3,723,000 ms left gives 3723 % 60 = 3 s, 62 % 60 = 2 min and 1 h, shown
                // as "01:02:03". Hours are taken modulo 24.
                int seconds = (int) (milliSeconds / 1000) % 60;
                int minutes = (int) ((milliSeconds / (1000 * 60)) % 60);
                int hours   = (int) ((milliSeconds / (1000 * 60 * 60)) % 24);
                lblEnd.setText((hours<10 ?"0"+hours:hours) +":"+ (minutes<10 ?"0"+minutes:minutes) +":"+ (seconds<10 ?"0"+seconds:seconds));
            } else {
                long diff2 = date2.getTime() - Launcher.clock.getDate().getTime();
                // The start has passed, so the end time decides between a live round (end still
                // ahead) and finished (end reached).
                if (diff2 > 0) {
                    if (!progress) {
                        showProgress();
                        progress    = true;
                        waiting     = false;
                        finish      = false;
                    }

                    long milliSeconds = date2.getTime() - Launcher.clock.getDate().getTime();
                    // Example: 125,000 ms left gives 2 minutes and 5 seconds. Hours are not shown,
                    // so minutes are the remainder modulo 60.
                    int seconds = (int) (milliSeconds / 1000) % 60;
                    int minutes = (int) ((milliSeconds / (1000 * 60)) % 60);
                    lblTimer.setText(minutes + " Menit " + seconds + " Detik");
                } else {
                    // SELESAI
                    if (!finish) {
                        // The finish view is set up only once. Later ticks past the end time
                        // change nothing.
                        showFinish();
                        finish      = true;
                        waiting     = false;
                        progress    = false;
                    }
                }
            }
        } catch (ParseException e){
            // A parse failure only logs the stack trace, so that tick leaves every label and flag
            // unchanged.
            e.printStackTrace();
        }
    }

    private void showWaiting(){
        panelTimer.setVisibility(View.GONE);
        panelPeople.setVisibility(View.GONE);
        panelReward.setVisibility(View.GONE);
        panelEnd.setVisibility(View.VISIBLE);
        lblSoal.setTextColor(getResources().getColor(android.R.color.black));
        btStatistik.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);

        // Fills the question area and list with the previous quiz's winner and answers while the
        // next one is awaited. The text below then labels the countdown.
        showLasted();
        lblEndInfo.setText("Kuis Berikutnya dalam ");
    }

    private void showProgress(){
        // Stops showing the previous quiz's answers, so they cannot overwrite the live round's
        // list.
        if (lastListener != null) {
            refLast.removeEventListener(lastListener);
        }

        if (!Launcher.LASTIDKUIS.trim().equalsIgnoreCase("")) {
            // Deletes the previous quiz's whole answers node from Firebase when a new round
            // starts, provided LASTIDKUIS is not blank.
            firebaseDB.child("kuis").child("jawab").child(Launcher.LASTIDKUIS).removeValue();
        }

        // SOAL
        refSoal = firebaseDB.child("kuis").child("soal").child(Launcher.IDKUIS);
        soalListener = refSoal.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                lblSoal.setText(AppConfig.NullString(dataSnapshot.getValue()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                lblSoal.setText("");
            }
        });

        // Empties the list before the live answers listener fills it. REWARD was set by setTimer
        // on the same tick, so the reward label has a value to format.
        chat.clear();
        adapter.notifyDataSetChanged();
        lblPeople.setText("0");
        lblReward.setText("Rp " + AppConfig.number(AppConfig.NullNumber(REWARD)));
        panelTimer.setVisibility(View.VISIBLE);
        panelPeople.setVisibility(View.VISIBLE);
        panelReward.setVisibility(View.VISIBLE);
        panelEnd.setVisibility(View.GONE);
        lblSoal.setTextColor(getResources().getColor(android.R.color.black));
        btStatistik.setVisibility(View.GONE);
        footer.setVisibility(View.VISIBLE);

        // REFERENSI AUDIENSI
        firebaseDB.child("kuis").child("audiensi").child(Launcher.IDKUIS).child(auth.getAkun().akun_clientid).setValue(true);
        // The line above registers this user's client id under the quiz's audience node. The
        // listener below counts the node's children as the number of players, including this user.
        refAudiensi = firebaseDB.child("kuis").child("audiensi").child(Launcher.IDKUIS);
        audiensiListener = refAudiensi.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every registered client id is one child, so three entries display "3".
                lblPeople.setText(String.valueOf(dataSnapshot.getChildrenCount()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR AUDIENSI", databaseError.getMessage());
            }
        });

        // REFERENSI JAWAB
        refJawab = firebaseDB.child("kuis").child("jawab").child(Launcher.IDKUIS);
        jawabListener = refJawab.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is rebuilt from scratch on every change. Each answer child becomes one
                // row of its field keys and values.
                chat.clear();
                Iterator<DataSnapshot> key  = dataSnapshot.getChildren().iterator();
                if (dataSnapshot.getChildrenCount() > 0) {
                    for (int i=0; i<dataSnapshot.getChildrenCount(); i++){
                        DataSnapshot idx    = key.next();
                        HashMap<String,Object> row  = new HashMap<String, Object>();
                        // Children with no fields of their own are skipped, so answers stored as
                        // plain values never appear in the list.
                        if (idx.getChildrenCount() > 0){
                            Iterator<DataSnapshot> child = idx.getChildren().iterator();
                            for (int x=0; x<idx.getChildrenCount(); x++){
                                DataSnapshot value  = child.next();
                                row.put(value.getKey(), value.getValue());
                            }
                            if (row.size() > 0) {
                                chat.add(row);
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR JAWAB", databaseError.getMessage());
            }
        });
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

    private void showFinish(){
        panelTimer.setVisibility(View.GONE);
        panelPeople.setVisibility(View.GONE);
        panelReward.setVisibility(View.GONE);
        panelEnd.setVisibility(View.VISIBLE);
        footer.setVisibility(View.GONE);
        lblSoal.setTextColor(getResources().getColor(R.color.mainPrimary));
        btStatistik.setVisibility(View.GONE);

        // When Launcher.KUISSELESAI is false, the finish view only hides the live panels and
        // leaves the labels as they were.
        if (Launcher.KUISSELESAI) {
            lblEndInfo.setText("Kuis Harian telah ");
            lblEnd.setText("SELESAI");
            showLasted();
        }
    }

    private void showLasted() {
        // LAST KUIS
        if (!Launcher.LASTIDKUIS.trim().equalsIgnoreCase("")) {
            lblSoal.setTextColor(getResources().getColor(R.color.mainPrimary));

            // The winner text comes from two places: this Connector request and the Firebase
            // winner listener below. Whichever responds last sets lblSoal, and a failed request
            // changes nothing.
            conn.getKuisWinner(Launcher.LASTIDKUIS, new Connector.OnCompletedListener() {
                @Override
                public void OnCompleted(Object result) {
                    lblSoal.setText(result.toString());
                }

                @Override
                public void OnFailed(int code) {
                }
            });

            // A second call replaces the listeners of the first.
            if (winnerListener != null) refWinner.removeEventListener(winnerListener);
            if (lastListener != null) refLast.removeEventListener(lastListener);
            refWinner = firebaseDB.child("kuis").child("winner").child(Launcher.LASTIDKUIS);
            // Keeps lblSoal in step with the winner node of the previous quiz. If the read is
            // cancelled, the label is cleared.
            winnerListener = refWinner.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    lblSoal.setText(AppConfig.NullString(dataSnapshot.getValue()));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    lblSoal.setText("");
                }
            });

            refLast = firebaseDB.child("kuis").child("jawab").child(Launcher.LASTIDKUIS);
            lastListener = refLast.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The previous quiz's answers replace the list on each change. The adapter is
                    // notified after every added row, so the list grows on screen as it is filled.
                    chat.clear();
                    adapter.notifyDataSetChanged();
                    Iterator<DataSnapshot> key  = dataSnapshot.getChildren().iterator();
                    if (dataSnapshot.getChildrenCount() > 0) {
                        for (int i=0; i<dataSnapshot.getChildrenCount(); i++){
                            DataSnapshot idx    = key.next();
                            HashMap<String, Object> row = new HashMap<>();
                            if (idx.getChildrenCount() > 0) {
                                Iterator<DataSnapshot> child = idx.getChildren().iterator();
                                for (int x=0; x<idx.getChildrenCount(); x++) {
                                    DataSnapshot value = child.next();
                                    row.put(value.getKey(), value.getValue());
                                }

                                // Unlike the live listener, this one adds a row whenever the
                                // answer child has fields, without checking whether the row map
                                // ended up empty.
                                chat.add(row);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("ERROR JAWAB", databaseError.getMessage());
                }
            });
        }
    }
}
