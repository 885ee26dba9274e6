/*
 * Application subclass that holds process-wide static state: the instance returned by getInstance,
 * a running ClockTimer, quiz maps and ids, a visibility flag that activities toggle, and the
 * connection used to bind WoloService. onCreate stores the instance, and AppConfig reads it during
 * its own static setup, so that class must not load earlier.
 */
package fun.lanvotro.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

import fun.lanvotro.android.lib.ClockTimer;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Launcher extends Application {
    private static Launcher mInstance;

    public static ClockTimer clock;
    public static HashMap<String, Object> NOWKUIS = new HashMap<>();

    public static HashMap<String, HashMap<String, Object>> DUELSOAL = new HashMap<>();

    public static String IDKUIS = "";
    public static String LASTIDKUIS = "";
    public static boolean KUISSELESAI;

    private static boolean activityVisible = true;

    public static Intent intent;

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        mInstance = this;
        // Keeps the object that start returns, built with the application context.
        clock = new ClockTimer(this).start();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/aer.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Starts true and changes only through activityResumed and activityPaused, so it is accurate
     * only if activities call both.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static synchronized Launcher getInstance() {
        return mInstance;
    }


    // Service binding.
    private static WoloService m_service;
    public static ServiceConnection m_serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Works only when the bound service returns a WoloService.MyBinder; any other binder
            // throws ClassCastException here.
            m_service = ((WoloService.MyBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost, so the stale reference is dropped.
            m_service = null;
        }
    };
}
