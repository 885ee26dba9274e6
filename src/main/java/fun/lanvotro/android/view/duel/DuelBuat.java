/*
 * Runs the waiting room for a quiz duel on Firebase Realtime Database, either creating a room
 * (STATE "CREATE") or following one as the joining side. A creator writes its own name and
 * location under duel/room/ROOM and shows an elapsed-time counter. Both sides listen on
 * duel/run/ROOM for the players p1/d1 and p2/d2. Once the opponent's location is known, a listener
 * on duel/soal/ROOM fills the shared Launcher.DUELSOAL map. A five-minute timer then polls that
 * map each second until it holds at least five questions, opens DuelRun with both players' details
 * and finishes. Listeners and timers are kept in fields so onDestroy can detach them.
 */
package fun.lanvotro.android.view.duel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.model.m_auth;

import java.util.HashMap;
import java.util.Iterator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DuelBuat extends AppCompatActivity {

    /**
     * auth supplies the signed-in account's akun_nama and akun_desa_nama, which become p1 and d1
     * in the room.
     */
    m_auth auth;

    DatabaseReference firebaseDB;
    /**
     * Each listener is kept so the same object given to addValueEventListener can later be passed
     * to removeEventListener.
     */
    ValueEventListener mListener, waitingListener, soalListener;

    /**
     * Both values are overwritten by intent extras in onCreate before any use.
     */
    String ROOM = "", STATE = "CREATE";

    TextView nickAlly, lokasiAlly, nickEnemy, lokasiEnemy, waiting, lblInfo, lblTimer;
    LinearLayout enemy;

    LinearLayout btKabur;

    /**
     * timer counts the creator's waiting time. soalTimer polls for questions once an opponent has
     * appeared.
     */
    CountDownTimer timer, soalTimer;

    /**
     * These are filled from the run node and forwarded as extras to DuelRun. Any value not yet
     * seen goes as null.
     */
    String nAlly;
    String lAlly;
    String nEnemy;
    String lEnemy;

    /**
     * started is set just before DuelRun is launched, so neither a later tick nor onFinish
     * launches it again.
     */
    boolean started = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_duel_buat);

        auth = new m_auth(DuelBuat.this);

        // The map is cleared at start so questions left from an earlier duel cannot count toward
        // the five-question threshold.
        Launcher.DUELSOAL.clear();
        firebaseDB = FirebaseDatabase.getInstance().getReference();

        ROOM = getIntent().getStringExtra("ROOM");
        // STATE is dereferenced just below, so every launching intent must carry it. The
        // notification's intent sets both ROOM and STATE.
        STATE = getIntent().getStringExtra("STATE");

        DUEL.put("p1",auth.getAkun().akun_nama);
        DUEL.put("d1",auth.getAkun().akun_desa_nama);

        nickAlly = (TextView)findViewById(R.id.nickAlly);
        lokasiAlly = (TextView)findViewById(R.id.lokasiAlly);
        nickEnemy = (TextView)findViewById(R.id.nickEnemy);
        lokasiEnemy = (TextView)findViewById(R.id.lokasiEnemy);
        waiting = (TextView)findViewById(R.id.waiting);
        enemy = (LinearLayout) findViewById(R.id.enemy);
        lblInfo = (TextView)findViewById(R.id.lblInfo);
        lblTimer = (TextView)findViewById(R.id.lblTimer);
        btKabur = (LinearLayout) findViewById(R.id.btKabur);

        // Any STATE other than "CREATE", in any letter case, takes the joining path, which hides
        // btKabur and shows the preparation text at once.
        if(STATE.equalsIgnoreCase("CREATE")){
            // The DUEL map under duel/room/ROOM is the open room that other players can join.
            firebaseDB.child("duel").child("room").child(ROOM).setValue(DUEL);

            // Runs for up to one hour with a tick each second. onTick converts the remaining time
            // into elapsed time.
            timer = new CountDownTimer(3600000, 1000) {

                public void onTick(long millisUntilFinished) {

                    // For example, with 3,474,000 ms left, millis is 126,000, which gives 0 hours,
                    // 2 minutes and 6 seconds and the text "2 Menit 6 Detik". The branches drop
                    // units that are still zero.
                    long millis = 3600000 - millisUntilFinished;

                    int seconds = (int) (millis / 1000) % 60 ;
                    int minutes = (int) ((millis / (1000*60)) % 60);
                    int hours   = (int) ((millis / (1000*60*60)) % 24);

                    if(hours>0) {
                        lblTimer.setText(hours+" Jam "+minutes+" Menit "+seconds+" Detik");
                    }else{
                        if(minutes>0){
                            lblTimer.setText(minutes+" Menit "+seconds+" Detik");
                        }else{
                            lblTimer.setText(seconds+" Detik");
                        }
                    }
                }

                // After the full hour the counter stops updating and the info label switches to
                // the preparation text.
                public void onFinish() {
                    lblInfo.setText("Persiapan Duel!");
                }

            };
            timer.start();


            // Echoes the creator's own p1 and d1 from the room node into the ally labels. Every
            // other key is ignored.
            waitingListener = firebaseDB.child("duel").child("room").child(ROOM).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot data) {
                    Iterator<DataSnapshot> elements = data.getChildren().iterator();
                    if( data.getChildrenCount() > 0 ) {
                        // The loop advances the iterator once per counted child, so it visits each
                        // child exactly once.
                        for (int i = 0; i < data.getChildrenCount(); i++) {
                            DataSnapshot snapshot = elements.next();
                            if (snapshot.getKey().equalsIgnoreCase("p1")) {
                                nickAlly.setText("@" + snapshot.getValue().toString());
                            } else if (snapshot.getKey().equalsIgnoreCase("d1")) {
                                lokasiAlly.setText(snapshot.getValue().toString());
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("ERROR DUEL RUN",databaseError.getMessage());
                }
            });
        }else{
            btKabur.setVisibility(View.INVISIBLE);
            lblInfo.setText("Persiapan Duel!");
        }


        // Registered on both sides, because the run node carries both players, while only the
        // creator watches the room node.
        mListener = firebaseDB.child("duel").child("run").child(ROOM).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                Iterator<DataSnapshot> elements = data.getChildren().iterator();
                if( data.getChildrenCount() > 0 ) {
                    for (int i = 0; i < data.getChildrenCount(); i++) {
                        DataSnapshot snapshot = elements.next();
                        if (snapshot.getKey().equalsIgnoreCase("p1")) {
                            nAlly = snapshot.getValue().toString();
                            nickAlly.setText("@" + snapshot.getValue().toString());
                        } else if (snapshot.getKey().equalsIgnoreCase("d1")) {
                            lAlly = snapshot.getValue().toString();
                            lokasiAlly.setText(snapshot.getValue().toString());
                        }
                        if (snapshot.getKey().equalsIgnoreCase("p2")) {
                            nEnemy = snapshot.getValue().toString();
                            nickEnemy.setText("@" + snapshot.getValue().toString());
                            // The arrival of p2 swaps the waiting text for the opponent panel.
                            waiting.setVisibility(View.GONE);
                            enemy.setVisibility(View.VISIBLE);
                        } else if (snapshot.getKey().equalsIgnoreCase("d2")) {
                            lEnemy = snapshot.getValue().toString();
                            lokasiEnemy.setText(snapshot.getValue().toString());
                        }
                    }
                    // This block runs on every change to the run node once an opponent exists.
                    // Each run replaces the question listener and the timer of the run before; the
                    // started flag keeps DuelRun from opening twice.
                    if(!lokasiEnemy.getText().toString().trim().equalsIgnoreCase("")){
                        // timer is only built on the creating side, so it is only cancelled there.
                        if(STATE.equalsIgnoreCase("CREATE")){
                            timer.cancel();
                        }

                        // The notification is posted only when Launcher.isActivityVisible returns
                        // false. onResume and onPause report to Launcher.
                        if(!Launcher.isActivityVisible()) {
                            showNotif();
                        }
                        btKabur.setVisibility(View.INVISIBLE);
                        lblInfo.setText("Persiapan Duel!");

                        if (soalListener != null) {
                            firebaseDB.child("duel").child("soal").child(ROOM).removeEventListener(soalListener);
                        }
                        soalListener = firebaseDB.child("duel").child("soal").child(ROOM).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // The map is rebuilt from scratch on every change, so questions
                                // removed on the server drop out too.
                                Launcher.DUELSOAL.clear();
                                Iterator<DataSnapshot> elements = dataSnapshot.getChildren().iterator();
                                if( dataSnapshot.getChildrenCount() > 0 ) {
                                    for (int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                                        DataSnapshot snapshot = elements.next();
                                        // Each child that has children of its own becomes a map of
                                        // field name to value, stored under that child's key. Leaf
                                        // children are skipped.
                                        if (snapshot.getChildrenCount() > 0) {
                                            Iterator<DataSnapshot> elements2 = snapshot.getChildren().iterator();
                                            HashMap<String,Object> SOAL = new HashMap<>();
                                            for (int x = 0; x < snapshot.getChildrenCount(); x++) {
                                                DataSnapshot snapshot2 = elements2.next();
                                                SOAL.put(snapshot2.getKey(),snapshot2.getValue());
                                                Launcher.DUELSOAL.put(snapshot.getKey(),SOAL);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e("ERROR DUEL RUN",databaseError.getMessage());
                            }
                        });

                        // startTimer cancels any earlier soalTimer, so a burst of run-node changes
                        // leaves only one poller running.
                        startTimer();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR DUEL RUN",databaseError.getMessage());
            }
        });

    }

    public void back(View v){
        // Closes the screen with a fade-out. It is public and takes a View so a layout can bind it
        // as a click handler, while the system back press does nothing.
        finish();
        overridePendingTransition(R.anim.nothing, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so Launcher is told each time this screen comes
        // to the front or leaves it.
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
        // Each removal uses the same path as its registration. The null checks cover listeners
        // never added, such as waitingListener on the joining side.
        if(mListener != null) {
            firebaseDB.child("duel").child("run").child(ROOM).removeEventListener(mListener);
        }
        if(waitingListener != null) {
            firebaseDB.child("duel").child("room").child(ROOM).removeEventListener(waitingListener);
        }
        if(soalListener != null) {
            firebaseDB.child("duel").child("soal").child(ROOM).removeEventListener(soalListener);
        }
        // The timers too, or they keep updating this finished screen.
        if(timer != null) {
            timer.cancel();
        }
        if(soalTimer != null) {
            soalTimer.cancel();
        }
    }

    /**
     * Field initializers run before onCreate, so this map already exists when p1 and d1 are put
     * into it, although it is declared further down.
     */
    HashMap<String,Object> DUEL = new HashMap<>();

    private void startTimer() {
        if(soalTimer != null) {
            soalTimer.cancel();
        }
        // Gives up to 300 one-second ticks over five minutes. millis counts up on its own rather
        // than reading millisUntilFinished.
        soalTimer = new CountDownTimer(300000, 1000) {

            long millis = 0;

            public void onTick(long millisUntilFinished) {
                millis += 1000;
                // The shown number wraps at 60: after 61 ticks millis is 61,000, and the label
                // reads "1".
                int seconds = (int) (millis / 1000) % 60 ;
                lblTimer.setText(String.valueOf(seconds));

                // started blocks a second launch, from onFinish as well.
                if(!started&& Launcher.DUELSOAL.size()>=5) {
                    started = true;
                    // cancel stops further ticks. Removing the run and room listeners keeps them
                    // from restarting the timer or touching views between finish and onDestroy.
                    cancel();

                    if (mListener != null) {
                        firebaseDB.child("duel").child("run").child(ROOM).removeEventListener(mListener);
                    }
                    if (waitingListener != null) {
                        firebaseDB.child("duel").child("room").child(ROOM).removeEventListener(waitingListener);
                    }

                    Intent i = new Intent(DuelBuat.this, DuelRun.class);
                    i.putExtra("ROOM", ROOM);
                    i.putExtra("nALLY", nAlly);
                    i.putExtra("lALLY", lAlly);
                    i.putExtra("nENEMY", nEnemy);
                    i.putExtra("lENEMY", lEnemy);
                    startActivity(i);
                    finish();
                }
            }

            // Last check after five minutes. With fewer than five questions nothing happens, and
            // no poller runs until the run node changes again and calls startTimer.
            public void onFinish() {

                if(!started&& Launcher.DUELSOAL.size()>=5) {
                    started = true;

                    if (mListener != null) {
                        firebaseDB.child("duel").child("run").child(ROOM).removeEventListener(mListener);
                    }
                    if (waitingListener != null) {
                        firebaseDB.child("duel").child("room").child(ROOM).removeEventListener(waitingListener);
                    }

                    Intent i = new Intent(DuelBuat.this, DuelRun.class);
                    i.putExtra("ROOM", ROOM);
                    i.putExtra("nALLY", nAlly);
                    i.putExtra("lALLY", lAlly);
                    i.putExtra("nENEMY", nEnemy);
                    i.putExtra("lENEMY", lEnemy);
                    startActivity(i);
                    finish();
                }

            }

        }.start();
    }

    private void showNotif() {
        // The notification's intent reopens DuelBuat with the same ROOM and STATE, so the screen
        // rebuilds its listeners for the same room.
        Intent intent = new Intent(getApplicationContext(), DuelBuat.class);
        intent.putExtra("ROOM",ROOM);
        intent.putExtra("STATE",STATE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Adds any parent declared for DuelBuat in the manifest ahead of it in the back stack.
        stackBuilder.addParentStack(DuelBuat.class);
        stackBuilder.addNextIntent(intent);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras on each call.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notif = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("Duel Kuis telah menemukan Lawan")
                .setContentText("Klik Notifikasi Ini untuk melanjutkan")
                .setTicker("Duel Kuis telah menemukan Lawan")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVibrate(new long[]{300,300,300,300,300})
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes a repeat notification replace the earlier one rather than stack.
        // setAutoCancel removes it once tapped.
        notificationManager.notify(0, notif);
    }

}
