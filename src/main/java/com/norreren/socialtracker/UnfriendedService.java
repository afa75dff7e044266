/*
 * Started service woken by AlarmManager. On each start it checks the "notifications" preference:
 * when it is on, FriendsFetchTask runs in "service" mode and the alarm is re-armed at most once
 * per clock hour; otherwise the service stops itself. The public showNotification posts a notice
 * that opens Login with its parent stack and then stops the service. Binding is not supported.
 */
package com.norreren.socialtracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UnfriendedService extends Service {

    SharedPreferences prefs;
    String todayDate;
    /**
     * A fixed US locale keeps the digits and separators the same on every device.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * From Lollipop on, the status-bar icon is the silhouette drawable; older versions use the
     * full app icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_silhouette : R.drawable.icon;
    }

    /**
     * Same schedule as in Overview (for example, 15:37 becomes 16:05:01), using the same
     * PendingIntent, so this replaces the pending alarm rather than adding one.
     */
    private void scheduleAlarm() {
        // Schedule alarm to detect unfriended people
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 5);
        calendar.set(Calendar.SECOND, 1);

        Intent unfriendedIntent = new Intent(this, UnfriendedService.class);
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, unfriendedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (manager != null) {
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    public void showNotification(Context context) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Notification title and text
        builder.setAutoCancel(true)
                .setContentTitle("Your friends list changed")
                .setContentText("Check out what's different")
                .setSmallIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        Intent notificationIntent = new Intent(context, Login.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent stack gives the opened Login a normal back navigation.
        stackBuilder.addParentStack(Login.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent notifyIntent = stackBuilder.getPendingIntent(34757, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notifyIntent);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notification id 0 means each new notice replaces the previous one; the service is
            // stopped only when the manager was available.
            notificationManager.notify(0, notification);
            context.stopService(new Intent(context, UnfriendedService.class));
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Date date = new Date();
        todayDate = dateFormat.format(date);

        // An unset preference counts as "1", so notifications are on by default; matches requires
        // the whole value to be "1".
        if (prefs.getString("notifications", "1").matches("1")) {
            FriendsFetchTask task = new FriendsFetchTask(this, "service");
            task.execute();

            // "restart" stores the hour of the last scheduling. A start at 15:05 stores "15", so
            // another start during that hour skips re-arming; at 16:05 the hour differs and the
            // next alarm is set for 17:05:01. Only the hour is compared, so the same hour on a
            // later day also skips.
            if (!prefs.getString("restart", "").matches(new SimpleDateFormat("HH", Locale.US).format(new Date()))) {
                scheduleAlarm();
                prefs.edit().putString("restart", new SimpleDateFormat("HH", Locale.US).format(new Date())).apply();
            }

        } else {
            stopSelf(startId);
        }

        // The system will not recreate the service after killing it; the next alarm starts it
        // again.
        return START_NOT_STICKY;
    }

}
