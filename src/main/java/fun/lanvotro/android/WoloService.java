/*
 * Runs in the background to keep a live copy of the maintenance flag and today's quiz schedule
 * from the Firebase database, and publishes the quiz status into static fields on Launcher.
 * onCreate opens the local Database, registers two value listeners and starts a one-second
 * CountDownTimer. The quiz listener writes each quiz under kuis/jadwal/<date> into tb_kuis and
 * reloads the shared data list from the local database. Each tick walks that list to set
 * Launcher.IDKUIS, NOWKUIS, LASTIDKUIS and KUISSELESAI, moves the quiz listener to the new day
 * when Launcher.clock's date changes, and posts a notification when a quiz is five minutes or less
 * away. onDestroy cancels the timer and detaches both listeners.
 */
package fun.lanvotro.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fun.lanvotro.android.lib.Database;
import fun.lanvotro.android.model.m_auth;
import fun.lanvotro.android.view.Maintenance;
import fun.lanvotro.android.view.harian.HarianHome;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Lives as long as the process keeps it, since onStartCommand asks for a sticky restart; all state
 * below is touched from Firebase callbacks and timer ticks.
 */
public class WoloService extends Service {

    // declare object
    CountDownTimer timer;
    /**
     * Login state; the tick only updates quiz status while auth.isLogged() is true.
     */
    m_auth auth;
    /**
     * Local store opened in onCreate; the quiz listener writes tb_kuis rows into it and reads the
     * day's rows back with getKuis.
     */
    Database db;

    /**
     * Parses Launcher.clock's date string joined by a space to a quiz's mulai or selesai time, so
     * those fields must be in HH:mm:ss form.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Scratch values overwritten by every tick and by setAlarm; they only hold the start and end
     * of the quiz handled last.
     */
    Date date1, date2;

    /**
     * Today's quizzes as read back from the local database. The quiz listener replaces it, a date
     * change clears it, and each tick walks it in order.
     */
    ArrayList<HashMap<String, Object>> data = new ArrayList<>();

    /**
     * Set once the start-soon notification has been posted, so later ticks in the same five-minute
     * window do not post it again; cleared when a quiz is found running.
     */
    boolean notif = false;

    /**
     * Latest children of the maintenance node, keyed by child name; replaced only when a snapshot
     * has children.
     */
    HashMap<String, Object> maintenance = new HashMap<>();

    /** The day whose schedule kuisListener hears; the tick moves it on after midnight. */
    String tanggal;
    /**
     * Kept so onDestroy and the date rollover can detach the exact listener objects that were
     * registered.
     */
    ValueEventListener maintenanceListener, kuisListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service runs only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        auth = new m_auth(this);
        db = new Database(this);
        // The database must be open before getDataFirebase, whose quiz listener writes to it.
        db.Open();
        // Also assigns tanggal, which every tick compares against the clock, so it must run before
        // setClock.
        getDataFirebase();
        setClock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // registers the listeners and timer afresh.
        return START_STICKY; // return "service is running"
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the timer and the listeners, which onCreate sets up again if the service is
        // recreated.
        timer.cancel();
        // Uses the tanggal the quiz listener is attached to now, which the tick may have moved on
        // from the date used in onCreate.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.child("maintenance").removeEventListener(maintenanceListener);
        ref.child("kuis").child("jadwal").child(tanggal).removeEventListener(kuisListener);
    }

    /**
     * Hands a binder holder this service instance.
     */
    public class MyBinder extends Binder {
        public WoloService getService() {
            return WoloService.this;
        }
    }

    /**
     * Firebase calls each listener once with the node's current value and again after every
     * change.
     */
    private void getDataFirebase() {
        // Initialize Firebase reference
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

        // Maintenance Event Listener
        maintenanceListener = ref.child("maintenance").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final Iterable<DataSnapshot> iterable = dataSnapshot.getChildren();
                // An empty or missing maintenance node leaves the previous map untouched and
                // starts nothing.
                if (dataSnapshot.getChildrenCount() > 0){
                    maintenance = new HashMap<>();
                    Iterator<DataSnapshot> iterator1 = iterable.iterator();
                    // Loops by child count instead of hasNext; the count and the iterator come
                    // from the same snapshot, so they agree.
                    for (int i  = 0; i < dataSnapshot.getChildrenCount(); i++) {
                        DataSnapshot result = iterator1.next();
                        maintenance.put(result.getKey(), result.getValue());
                    }
                    // check isi variable object data maintenance
                    if (maintenance.size() > 0){
                        // Only a status of "1", compared ignoring case, means maintenance; a
                        // status child must be present because toString is called on it.
                        if (maintenance.get("status").toString().equalsIgnoreCase("1")){
                            // check activity visible
                            if (Launcher.isActivityVisible()){
                                // change to Maintenance Page
                                Intent i = new Intent(getBaseContext(), Maintenance.class);
                                i.putExtra("KET", AppConfig.NullString(maintenance.get("ket")).trim());
                                // A service has no task of its own to start the screen in.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The Maintenance screen opens only while Launcher reports an
                                // activity of the app as visible; otherwise the update is only
                                // stored in maintenance.
                                startActivity(i);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ERROR INFO", databaseError.getMessage());
            }
        });

        // KUIS Event Listener
        kuisListener = ref.child("kuis").child("jadwal").child(tanggal = Launcher.clock.getDateString()).addValueEventListener(new ValueEventListener() {
           @Override
           public void onDataChange(DataSnapshot snapshot) {
               // Cleared first so a day whose node is empty ends with no quizzes. The listener
               // sits on kuis/jadwal/tanggal, and tanggal is set in the same statement that
               // registers it.
               data.clear();
               final Iterable<DataSnapshot> iterable = snapshot.getChildren();
               if (snapshot.getChildrenCount() > 0){
                   Iterator<DataSnapshot> ite1 = iterable.iterator();
                   // Each child of the day's node is one quiz, keyed by its id.
                   for (int x = 0; x < snapshot.getChildrenCount(); x++) {
                       // get data kuis
                       DataSnapshot res1 = ite1.next();
                       // After each quiz is stored, data is reloaded from the local database for
                       // today, so the tick works from stored rows rather than from the snapshot.
                       String id = res1.getKey();
                       HashMap<String, Object> object = new HashMap<>();
                       object.put("id", id);
                       // Stamped with today's date so the rows can be fetched per day with
                       // getKuis.
                       object.put("tanggal", Launcher.clock.getDateString());

                       // check data per ID
                       if (res1.getChildrenCount() > 0){
                           Iterable<DataSnapshot> iterable1 = res1.getChildren();
                           Iterator<DataSnapshot> ite2 = iterable1.iterator();
                           for (int y = 0; y < res1.getChildrenCount(); y++) {
                               // set data to object
                               DataSnapshot res2 = ite2.next();
                               if (res2.getKey().equalsIgnoreCase("mulai")){
                                   // A 7-character time such as 8:30:00 gets a leading zero and
                                   // becomes 08:30:00, matching the HH:mm:ss shape df parses;
                                   // selesai gets the same treatment below.
                                   if (res2.getValue().toString().length() == 7) {
                                       object.put(res2.getKey(), "0" + res2.getValue());
                                   }else{
                                       object.put(res2.getKey(), res2.getValue());
                                   }
                               }else if (res2.getKey().equalsIgnoreCase("selesai")){
                                   if (res2.getValue().toString().length() == 7) {
                                       object.put(res2.getKey(), "0" + res2.getValue());
                                   }else{
                                       object.put(res2.getKey(), res2.getValue());
                                   }
                               }else{
                                   // Any other field is copied unchanged.
                                   object.put(res2.getKey(), res2.getValue());
                               }
                           }
                           // Save to LocalDB
                           db.set("tb_kuis", object, "id=?", new String[] { id });
                       }
                       // get data from LocalDB
                       data = db.getKuis(Launcher.clock.getDateString());
                   }
               }
           }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only logs; data keeps its previous content.
                Log.e("ERROR KUIS", databaseError.getMessage());
            }
        });
    }

    /**
     * Starts the one-second status timer; any earlier timer is cancelled first so only one keeps
     * ticking.
     */
    private void setClock() {
        if (timer != null){timer.cancel();}
        // Ticks every second for 1,440,000 ms, which is 24 minutes; onFinish starts it again, so
        // the status keeps being updated.
        timer = new CountDownTimer(1440000, 1000) {
            @Override
            public void onTick(long milis) {
                // Date rollover: the listener is removed from the old day's node, the list is
                // cleared, and the same listener is added on the new day's node, which delivers
                // that day's schedule.
                if (!tanggal.equals(Launcher.clock.getDateString())) {
                    DatabaseReference jadwal = FirebaseDatabase.getInstance().getReference().child("kuis").child("jadwal");
                    jadwal.child(tanggal).removeEventListener(kuisListener);
                    data.clear();
                    jadwal.child(tanggal = Launcher.clock.getDateString()).addValueEventListener(kuisListener);
                }
                // While no one is logged in, the Launcher status fields keep their last values.
                if (auth.isLogged()){
                    HashMap<String, Object> map = new HashMap<>();
                    // x is the index of item in data and is advanced at the end of each pass.
                    int x = 0;
                    // Walks quizzes in list order and stops at the first one that has not started
                    // yet or is still running, so the order of data decides which quiz is current.
                    for(HashMap<String, Object> item : data)
                    {
                        // Last id kuis
                        if (x > 0){
                            // Once a later quiz is reached, the one before it becomes LASTIDKUIS;
                            // reaching index 2 sets it to the id at index 1.
                            map = data.get(x - 1);
                            if (map != null){
                                Launcher.LASTIDKUIS = map.get("id").toString();
                            }
                        }
                        // A time df cannot parse skips that quiz's status update but still
                        // advances x.
                        try {
                            // waktu mulai
                            date1 = df.parse(Launcher.clock.getDateString() + " " + item.get("mulai").toString());
                            // waktu selesai
                            date2 = df.parse(Launcher.clock.getDateString() + " " + item.get("selesai").toString());

                            // UPDATE STATUS KUIS
                            long diff = date1.getTime() - Launcher.clock.getDate().getTime();
                            // NOWKUIS ends as the quiz the loop stopped at, or the last quiz when
                            // all have ended.
                            Launcher.NOWKUIS = item; // info kuis
                            // diff >= 0 means now is at or before the start, so this quiz becomes
                            // current and the loop stops.
                            if (diff >= 0){
                                Launcher.IDKUIS = item.get("id").toString(); // tampung ID KUIS
                                // Within 300000 ms, five minutes, of the start the notification is
                                // posted once; mulai 10:00:00 checked at 09:56:00 gives diff
                                // 240000, which fires.
                                if (diff <= 300000 && !notif){
                                    notif = true;
                                    showAlarm();
                                }
                                break;
                            }else{
                                // waktu saat ini < date2 (artinya kuis lagi berlangsung)
                                long diffselesai = date2.getTime() - Launcher.clock.getDate().getTime();

                                // Started but not yet past selesai means running; notif is reset
                                // so the next quiz can notify again.
                                if (diffselesai > 0){
                                    notif = false;
                                    Launcher.IDKUIS = item.get("id").toString(); // tampung IDKUIS
                                    break;
                                }else{
                                    // waktu saat ini (artinya kuis sudah selesai)
                                    // Only when the last quiz in the list has ended is the day
                                    // marked finished with "-" as the current id.
                                    if (data.size() == x + 1) {
                                        // kondisi sudah selesai
                                        Launcher.IDKUIS = "-"; // UPDATE STATUS KUIS
                                        // KUISSELESAI is set here, when the last quiz has ended,
                                        // and nowhere in this loop is it set back.
                                        Launcher.KUISSELESAI = true;
                                        Launcher.LASTIDKUIS = item.get("id").toString();
                                    } else {
                                        // An ended quiz that is not the last stays current until
                                        // the next pass reaches the following quiz.
                                        Launcher.IDKUIS = item.get("id").toString(); // tetap ID Kuis
                                    }
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        x++;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Restarting from onFinish keeps the same timer ticking every second without end.
                start();
            }
        }.start();
    }

    /**
     * Picks a notification by where now falls against the quiz's start and end, both on today's
     * date.
     */
    private void setAlarm(HashMap<String, Object> item){
        try {
            // waktu mulai
            date1 = df.parse(Launcher.clock.getDateString() + " " + item.get("mulai").toString());
            // waktu selesai
            date2 = df.parse(Launcher.clock.getDateString() + " " + item.get("selesai").toString());

            // UPDATE STATUS KUIS
            long diff = date1.getTime() - Launcher.clock.getDate().getTime();
            if (diff >= 300000){
                // Waits until five minutes before the start; a start 20 minutes away gives diff
                // 1200000 and a wait of 900000 ms.
                long setAlarm = diff - 300000;
                if (timer != null){timer.cancel();}
                timer = new CountDownTimer(setAlarm, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        showAlarm();
                    }
                }.start();
            }
            else if (diff >= 0){
                // Under five minutes to the start, the notice is posted at once.
                showAlarm();
            }
            else{
                long diffselesai = date2.getTime() - Launcher.clock.getDate().getTime();
                // Started but not yet past selesai means running, which gets the in-progress
                // notice.
                if (diffselesai > 0){
                    // waktu kuis sedang berlangsung
                    showAlarmProgress();
                }else{
                    // The finish notice still posts up to 180000 ms, three minutes, after selesai;
                    // ended 60000 ms ago gives 120000 and posts it, while later than that posts
                    // nothing.
                    long diffselesai2 = diffselesai + 180000;
                    if (diffselesai2 >= 0){
                        // waktu kuis sudah selesai
                        showAlarmFinish();
                    }
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the start-soon notification, whose tap opens HarianHome with its parent activities on
     * the back stack.
     */
    private void showAlarm() {
        // WAKTU NOTIFIKASI
        Intent intent = new Intent(getApplicationContext(), HarianHome.class);
        // ---------------------
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(HarianHome.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // each time.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("Kuis Harian Segera Dimulai!")
                .setContentText("Ayo buruan buka WOLO FUN")
                .setTicker("Kuis Harian Segera Dimulai!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVibrate(new long[] { 300, 300, 300, 300, 300 })
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is shared by all three notifications, so each new one replaces the one
        // shown.
        notificationManager.notify(0, notification);
    }

    private void showAlarmProgress(){
        // Posts the in-progress notification only while no activity of the app is visible.
        if (!Launcher.isActivityVisible()){
            Intent intent = new Intent(getApplicationContext(), HarianHome.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(HarianHome.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle("Kuis Harian Telah Dimulai!")
                    .setContentText("Ayo buruan buka WOLO FUN")
                    .setTicker("Kuis Harian Telah Dimulai!")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setVibrate(new long[] { 300, 300, 300, 300, 300 })
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .build();
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notification);
        }
    }

    private void showAlarmFinish(){
        // Posts the finished notification only while no activity of the app is visible; it also
        // uses id 0.
        if (!Launcher.isActivityVisible()){
            Intent intent = new Intent(getApplicationContext(), HarianHome.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(HarianHome.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle("Kuis Harian Telah Selesai!")
                    .setContentText("Selamat Kepada Pemenang Kuis Harian")
                    .setTicker("Kuis Harian Telah Selesai!")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setVibrate(new long[] { 300, 300, 300, 300, 300 })
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .build();
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notification);
        }
    }
}
