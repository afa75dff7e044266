/*
 * Schedules one repeating alarm whose broadcast intent carries the notification's content as
 * extras, and cancels that alarm later. The alarm's id is saved in the private "notifications"
 * preferences, so reset can cancel the alarm even after the process restarts. Only the last id
 * scheduled is saved, so reset cancels only the alarm from the most recent scheduleNotification
 * call.
 */
package com.norreren.socialtracker.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Schedules repeating notifications through AlarmManager. Each alarm's broadcast reaches
 * NotificationReceiver, which posts the notification.
 */
public class Controller {

    private final Context context;
    private final SharedPreferences scheduled;

    public Controller(Context context) {
        this.context = context;
        this.scheduled = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    }

    private PendingIntent alarmIntent(int id, Intent intent) {
        // With FLAG_UPDATE_CURRENT, scheduling the same id again replaces the extras of the
        // existing alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Cancels the alarm scheduled before. */
    public void reset() {
        if (scheduled.contains("id")) {
            int id = scheduled.getInt("id", 0);
            // PendingIntent matching ignores extras, so an Intent with the same target and request
            // code finds the scheduled alarm.
            PendingIntent pending = alarmIntent(id, new Intent(context, NotificationReceiver.class));
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            // The pending intent is cancelled as well as the alarm. Otherwise it would stay
            // registered for a later getBroadcast with the same id.
            pending.cancel();
            scheduled.edit().remove("id").apply();
        }
    }

    /**
     * Posts the notification first after delay and then every interval (milliseconds). sound,
     * vibrate and lights are 1 to use the phone's default, 0 not to; colour -1 keeps the
     * system's; extra reaches the launcher activity as the "extra" string.
     */
    public void scheduleNotification(int id, long delay, long interval, String title, String text, String ticker,
                                     int sound, int vibrate, int lights, int smallIcon, int largeIcon, int colour,
                                     String extra) {
        Intent intent = new Intent(context, NotificationReceiver.class)
                .putExtra("id", id).putExtra("title", title).putExtra("text", text).putExtra("ticker", ticker)
                .putExtra("defaults", sound * Notification.DEFAULT_SOUND | vibrate * Notification.DEFAULT_VIBRATE
                        | lights * Notification.DEFAULT_LIGHTS)
                .putExtra("smallIcon", smallIcon).putExtra("largeIcon", largeIcon).putExtra("colour", colour)
                .putExtra("extra", extra);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts from wall-clock time and wakes the device when the alarm fires.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, interval, alarmIntent(id, intent));
        // Saving the id overwrites the one saved before, which is why reset reaches only this
        // alarm.
        scheduled.edit().putInt("id", id).apply();
    }
}
