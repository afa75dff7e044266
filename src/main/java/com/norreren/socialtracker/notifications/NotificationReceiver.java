/*
 * Builds and posts a notification from the extras of the broadcast it receives, and a tap on it
 * opens the app's launch activity with the "extra" string passed along. The "id" extra is used
 * both as the notification id and as the PendingIntent request code. A later broadcast with the
 * same id therefore replaces the shown notification, and FLAG_UPDATE_CURRENT refreshes the extras
 * of the pending intent it reuses.
 */
package com.norreren.socialtracker.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the notification that Controller scheduled; a tap opens the launcher activity.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an "id" extra posts under id 0, so such notifications replace one
        // another.
        int id = intent.getIntExtra("id", 0);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("extra", intent.getStringExtra("extra"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setTicker(intent.getStringExtra("ticker"))
                .setDefaults(intent.getIntExtra("defaults", 0))
                .setSmallIcon(intent.getIntExtra("smallIcon", 0))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra("largeIcon", 0)))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        // -1 is the "no colour given" value, and in that case the builder keeps its default
        // colour.
        int colour = intent.getIntExtra("colour", -1);
        if (colour != -1) {
            builder.setColor(colour);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
