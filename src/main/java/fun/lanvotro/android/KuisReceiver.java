/*
 * Answers any broadcast it receives by posting a notification that the daily quiz is about to
 * start. Tapping it opens HarianHome on top of its declared parent activities, because
 * TaskStackBuilder builds that back stack into the PendingIntent.
 */
package fun.lanvotro.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import fun.lanvotro.android.view.harian.HarianHome;

public class KuisReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        Intent notificationIntent = new Intent(context, HarianHome.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HarianHome.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras on every broadcast.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        Notification mNotification = new NotificationCompat.Builder(context)
                .setContentTitle("Kuis Harian Segera Dimulai!")
                .setContentText("Ayo buruan buka WOLO FUN")
                .setTicker("Kuis Harian Segera Dimulai!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent)
                .build();


        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 replaces any earlier notification from this app with the same id, including the one
        // from AppConfig.showNotification.
        mNotificationManager.notify(0, mNotification);
    }

}
