/*
 * Keeps an app clock that starts from a millisecond time fetched through Connector.ntp and then
 * advances on its own. The constructor calls init(), whose success and failure callbacks both set
 * current and then call run(), which starts a CountDownTimer that adds interval to current on
 * every tick. Callers read the clock through getDate() and getDateString(), cancel it with stop(),
 * or fetch the time again with restart().
 */
package fun.lanvotro.android.lib;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.model.m_auth;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ClockTimer {
    Connector conn;
    m_auth auth;

    /**
     * Null until the first ntp callback arrives; both getters fall back to other values while it
     * is null.
     */
    Date current;
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Calendar calendar = Calendar.getInstance();
    /**
     * 1000 * 60 * 24 ms is 1,440,000 ms, i.e. 24 minutes; then the timer starts again.
     */
    long millis = 1000 * 60 * 24, // 24 menit
            interval = 1000; // 1 detik
    CountDownTimer timer;

    public ClockTimer(Context context) {
        conn = new Connector(context);
        auth = new m_auth(context);

        init();
    }

    private void run() {
        getDate();

        timer = new CountDownTimer(millis,interval) {
            @Override
            public void onTick(long l) {
                // Adds the tick interval to the stored time instead of reading a clock, so a
                // fetched 1000 ms becomes 2000 ms after one tick.
                calendar.setTimeInMillis(current.getTime() + interval);
                current = calendar.getTime();
            }

            @Override
            public void onFinish() { start(); }
        }.start();
    }

    private void init() {
        conn.ntp(new Connector.OnCompletedListener() {
            @Override
            public void OnCompleted(Object Result) {
                // Result must print as a plain decimal millisecond count, or parseLong throws.
                long ntp = Long.parseLong(Result.toString());
                current = new Date(ntp);
                run();
            }

            @Override
            public void OnFailed(int errorCode) {
                current = calendar.getTime();
                run();
            }
        });
    }

    public ClockTimer restart() {
        // start timer
        if(timer != null) timer.cancel();
        // Cancelling first keeps the old countdown from also advancing current once init starts a
        // new one.
        init();
        return this;
    }

    public ClockTimer stop() { // stop timer
        if(timer != null) timer.cancel();
        return this;
    }

    public ClockTimer start() { return this; }

    public String getDateString() {
        // substring(0,10) needs the converted string to be at least ten characters long; in df's
        // pattern those ten are the yyyy-MM-dd part.
        return current == null ? auth.getAkun().akun_tanggal : AppConfig.convertDateTime(df.format(current)).substring(0,10);
    }

    public Date getDate() {
        try {
            // Before the first time arrives, the device clock stands in, as when the request fails.
            return df.parse(AppConfig.convertDateTime(df.format(current == null ? calendar.getTime() : current)));
        } catch (ParseException e) {
            Log.e("ERR CLOCKTIMER", e.getMessage());
        }
        return current;
    }

}
