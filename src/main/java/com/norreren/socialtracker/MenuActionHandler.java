/*
 * Dispatches the options-menu items by id. It opens the ad-removal screen, logs out, or toggles
 * the hourly check flag stored in the default shared preferences. Ids it doesn't know are ignored.
 */
package com.norreren.socialtracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * The options menu of Overview and RemoveAds.
 */
public class MenuActionHandler {

    public void handleItem(int id, Activity activity) {
        switch (id) {
            case R.id.action_remove_ads:
                activity.startActivity(new Intent(activity, RemoveAds.class));
                break;
            case R.id.action_logout:
                // Login clears the cookies when it gets the "logout" extra.
                activity.startActivity(new Intent(activity, Login.class).putExtra("logout", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
                break;
            case R.id.action_notifications:
                // UnfriendedService checks the friends list only while "notifications" is "1".
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // on is the new state. A missing value counts as "1", so the first toggle turns
                // the check off. For example, a stored "0" gives on true, stores "1" and shows
                // "Hourly check on".
                boolean on = !prefs.getString("notifications", "1").matches("1");
                prefs.edit().putString("notifications", on ? "1" : "0").apply();
                Toast.makeText(activity, on ? "Hourly check on" : "Hourly check off", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
