/*
 * Static helpers shared across the app: number and date text formatting, conversion of
 * device-local times to GMT+08:00, null-tolerant string and integer reads, device naming, Base64
 * image decoding, status-code labels, height animations that expand and collapse views, a
 * permission-result check and an ongoing status notification. Most date helpers parse with one
 * SimpleDateFormat pattern and write with another, and return the input unchanged when it does not
 * parse. The static notification manager is fetched through Launcher.getInstance() when the class
 * loads, so this class must not be touched before Launcher.onCreate has stored the instance.
 */
package fun.lanvotro.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import fun.lanvotro.android.view.Main;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppConfig {

    /**
     * Base URL for API calls; a JVM system property named server.api overrides the built-in
     * default.
     */
    public static String SERVER_API = System.getProperty("server.api", "http://203.0.113.16/game/api/v1/");
    /**
     * Resolved once at class load; if Launcher.getInstance() still returns null at that moment,
     * this initializer throws NullPointerException.
     */
    public static NotificationManager notificationManager = (NotificationManager) Launcher.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

    public static Main MainApp = new Main();

    /**
     * Full month names indexed 0 to 11, read by formatLongDate and formatLongDateTime.
     */
    public static final String[] bulan =
            new String[]{"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus",
                    "September", "Oktober", "November", "Desember"};

    /**
     * Abbreviated month names in the same order as bulan.
     */
    public static final String[] bulanShort =
            new String[]{"Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Ags",
                    "Spt", "Okt", "Nov", "Des"};

    /**
     * German grouping separates thousands with dots, so 1234567 becomes "1.234.567".
     */
    public static String number(long _v) {
        return NumberFormat.getInstance(Locale.GERMAN).format(_v);
    }

    /**
     * Reads the text as device-local time and writes it as GMT+08:00. On a UTC+7 device,
     * "2020-01-01 10:00:00" becomes "2020-01-01 11:00:00". Text that does not parse is returned
     * as it is.
     */
    public static String convertDateTime(String _d) {
        SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfIn.setTimeZone(TimeZone.getDefault());

        Date dt = null;
        try {
            dt = sdfIn.parse(_d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfOut.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

        return dt == null ? _d : sdfOut.format(dt);
    }

    /**
     * Same shift as convertDateTime, but for a time alone. The parsed date defaults to 1 Jan 1970,
     * so the offset in force on that day is the one used. Text that does not parse is returned as
     * it is.
     */
    public static String convertTime(String _d) {
        SimpleDateFormat sdfIn = new SimpleDateFormat("HH:mm:ss");
        sdfIn.setTimeZone(TimeZone.getDefault());

        Date dt = null;
        try {
            dt = sdfIn.parse(_d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdfOut = new SimpleDateFormat("HH:mm:ss");
        sdfOut.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

        return dt == null ? _d : sdfOut.format(dt);
    }

    /**
     * Rewrites the leading yyyy-MM-dd by character position, so "2020-03-15 10:00:00" gives
     * "15/03/2020"; text shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    public static String format(String _d) {
        return _d.substring(8, 10) + "/" + _d.substring(5, 7) + "/" + _d.substring(0, 4);
    }

    public static String formatLongDate(String _d) {
        // The month digits minus one index bulan, so "2020-03-15" gives "15 Maret 2020"; a month
        // outside 01 to 12 throws ArrayIndexOutOfBoundsException.
        return _d.substring(8, 10) + " " + bulan[Integer.parseInt(_d.substring(5, 7)) - 1] + " " + _d.substring(0, 4);
    }

    public static String formatLongDateTime(String _d) {
        // Everything from index 11 onward is appended as the time, so "2020-03-15 10:00:00" gives
        // "15 Maret 2020 10:00:00".
        return _d.substring(8, 10) + " " + bulan[Integer.parseInt(_d.substring(5, 7)) - 1] + " " + _d.substring(0, 4) + " " + _d.substring(11, _d.length());
    }

    public static String NullString(Object _v) {
        // A value whose text is "null" in any letter case is treated the same as a real null and
        // yields an empty string.
        if (_v == null) return ""; else if (_v.toString().equalsIgnoreCase("null")) return ""; else return _v.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "abc" with model "abc X1" gives "Abc
        // X1", and with model "X1" the other branch also gives "Abc X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter after each whitespace and keeps every other character as it is;
     * a non-letter after a space leaves the flag set, so "a 1b" becomes "A 1B". Null or empty
     * input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Null, empty and "null" text all read as 0; any other text must be a plain integer or
     * parseInt throws NumberFormatException.
     */
    public static Integer NullNumber(Object _v) {
        if (_v == null) return 0;
        else if (NullString(_v).equalsIgnoreCase("")) return 0;
        else return Integer.parseInt(_v.toString());
    }

    /**
     * Today's date in the device time zone and default locale.
     */
    public static String getDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        return df.format(c.getTime());
    }

    /**
     * Turns "15/03/2020 10:00:00" into "2020-03-15"; text that does not parse comes back
     * unchanged.
     */
    public static String getDate(String _v) {
        SimpleDateFormat fromUser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String reformattedStr = _v;
        try {
            Date fromUserDate = fromUser.parse(_v);
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
            reformattedStr = myFormat.format(fromUserDate);
        } catch (ParseException e) {
            reformattedStr = _v;
        }
        return reformattedStr;
    }

    public static String getDateTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return df.format(c.getTime());
    }

    /**
     * Current device-local time of day as HH:mm:ss.
     */
    public static String getTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

        return df.format(c.getTime());
    }

    /**
     * Keeps only the date part, so "2020-03-15 10:00:00" becomes "15/03/2020"; text that does not
     * parse is returned as it is, and a null argument yields an empty string.
     */
    public static String formatDate(String _v) {
        String response = _v;

        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = fromUser.parse(_v);

            SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
            response = format1.format(date);
        } catch (ParseException e) {
            response = _v;
        } catch (NullPointerException e) {
            response = "";
        }

        return response;
    }

    /**
     * Reorders the date to dd/MM/yyyy and keeps the time; text that does not parse is returned
     * unchanged.
     */
    public static String formatDatetime(String _v) {
        String response = _v;

        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = fromUser.parse(_v);

            SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            response = format1.format(date);
        } catch (ParseException e) {
            response = _v;
        }

        return response;
    }

    public static String formatTime(String _v) {
        String response = _v;

        // The full date-time must parse even though only the time of day is returned.
        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = fromUser.parse(_v);

            SimpleDateFormat format1 = new SimpleDateFormat("HH:mm:ss");
            response = format1.format(date);
        } catch (ParseException e) {
            response = _v;
        }

        return response;
    }

    public static Bitmap decodeBitmap(String path) {
        // The argument is read as Base64 without line breaks; BitmapFactory returns null when the
        // decoded bytes are not an image it can read.
        byte[] decode = Base64.decode(path.getBytes(), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    /**
     * Any code not listed, such as "5", yields an empty string, and a null code throws
     * NullPointerException from the string switch.
     */
    public static String getStatus(String _v) {
        String response = "";
        switch (_v) {
            case "1":
                response = "VALID";
                break;
            case "2":
                response = "MATCHED";
                break;
            case "3":
                response = "DO";
                break;
            case "4":
                response = "GI";
                break;
            case "10":
                response = "CANCEL";
                break;
            case "11":
                response = "REQ.CANCEL";
                break;
            case "9":
                response = "INVALID";
                break;
            case "90":
                response = "REQ.ADH";
                break;
            case "99":
                response = "REQ.SPV";
                break;
        }
        return response;
    }

    /**
     * Grows the view from 1 pixel toward _heights pixels, then sets MATCH_PARENT on the final
     * frame so the view ends at its natural parent-filling height.
     */
    public static void expand(final View v, final int _heights) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Shrinking the view before making it visible keeps the first drawn frame from showing it
        // at full size.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : (int)(_heights * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Duration tracks height in density-independent pixels: 600 px at density 2.0 runs for 300
        // ms.
        a.setDuration((int)(_heights / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shrinks the view from its measured height to zero and marks it GONE on the final frame; the
     * returned starting height can later be passed to expand.
     */
    public static int collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // At interpolatedTime 0.25 a 400 px view is set to 300 px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
        return initialHeight;
    }

    /**
     * Any denied entry makes the result false; an empty array returns true.
     */
    public static boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static void showNotification() {
        // Marked ongoing and not auto-cancelled, and posted with id 0, the same id KuisReceiver
        // uses, so whichever is posted later replaces the other.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(Launcher.getInstance());
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(Launcher.getInstance().getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle("Sales Force Automation");
        builder.setContentText("Connecting...");
        notificationManager.notify(0, builder.build());
    }
}
