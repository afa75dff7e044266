/*
 * Shows a five-star rating dialog and, based on the stars chosen, either opens the app's store
 * page or a follow-up dialog that invites feedback by email. showRateDialog inflates the rating
 * layout, keeps its views in fields and sends every click to handleButtonClick by view id. The
 * star cases repaint those fields, so showRateDialog must run before any star click is handled.
 * Both dialogs are stored in the one emailDialog field, so dismissDialog closes whichever was
 * shown last. recordLaunch separately keeps a launch counter and the first-launch time in default
 * shared preferences.
 */
package com.norreren.socialtracker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class AppRateDialog {
    /**
     * Holds the dialog shown most recently, which is either the rating dialog or the email dialog;
     * dismissDialog only closes this one.
     */
    private AlertDialog emailDialog;
    /**
     * Made visible on a star tap, at the same moment the not-now button is hidden, so submitting
     * needs at least one star tap.
     */
    private LinearLayout submitButtonHolder;
    private ImageButton star1, star2, star3, star4, star5;
    private Button buttonNotNow;
    /**
     * Last star value tapped, from 1 to 5; it stays 0 only if submit is pressed before any star.
     */
    private int rating = 0;

    /**
     * Single click dispatcher for both dialogs. Each listener passes its view's id here, and both
     * layouts use the id buttonNotNow, so one case handles not-now in either dialog.
     */
    private void handleButtonClick(int id, WeakReference<Activity> activityRef) {
        switch (id) {
            case R.id.buttonNotNow:
                dismissDialog(activityRef);
                break;
            case R.id.buttonSubmit:
                dismissDialog(activityRef);
                // Submitting writes doNotShowAgain = true whatever the rating, before deciding
                // where to send the user.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
                SharedPreferences.Editor prefEditor = sharedPreferences.edit();
                prefEditor.putBoolean("doNotShowAgain", true);
                prefEditor.apply();
                // Ratings 4 and 5 go to the store page; 1 to 3 open the email dialog, so rating 3
                // leads to the email dialog.
                if (rating > 3) {
                    try {
                        // The market URI carries the package name and a referrer parameter. If no
                        // app handles it, the exception is swallowed and nothing else is shown.
                        activityRef.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activityRef.get().getPackageName() + "&referrer=utm_source%3DAppRate")));
                    } catch (ActivityNotFoundException e) {
                        // No app on the device opens market links.
                    }
                } else
                    showEmailDialog(activityRef);
                break;
            case R.id.buttonCancel:
                dismissDialog(activityRef);
                break;
            // Each star case fills the stars up to and including the tapped one and empties the
            // rest. It swaps not-now for the submit area and records the value, so tapping star 2
            // after star 4 lowers the rating to 2.
            case R.id.imageButton1:
                star1.setImageResource(R.drawable.icon_star_full);
                star2.setImageResource(R.drawable.icon_star);
                star3.setImageResource(R.drawable.icon_star);
                star4.setImageResource(R.drawable.icon_star);
                star5.setImageResource(R.drawable.icon_star);
                buttonNotNow.setVisibility(View.GONE);
                submitButtonHolder.setVisibility(View.VISIBLE);
                rating = 1;
                break;
            case R.id.imageButton2:
                star1.setImageResource(R.drawable.icon_star_full);
                star2.setImageResource(R.drawable.icon_star_full);
                star3.setImageResource(R.drawable.icon_star);
                star4.setImageResource(R.drawable.icon_star);
                star5.setImageResource(R.drawable.icon_star);
                buttonNotNow.setVisibility(View.GONE);
                submitButtonHolder.setVisibility(View.VISIBLE);
                rating = 2;
                break;
            case R.id.imageButton3:
                star1.setImageResource(R.drawable.icon_star_full);
                star2.setImageResource(R.drawable.icon_star_full);
                star3.setImageResource(R.drawable.icon_star_full);
                star4.setImageResource(R.drawable.icon_star);
                star5.setImageResource(R.drawable.icon_star);
                buttonNotNow.setVisibility(View.GONE);
                submitButtonHolder.setVisibility(View.VISIBLE);
                rating = 3;
                break;
            case R.id.imageButton4:
                star1.setImageResource(R.drawable.icon_star_full);
                star2.setImageResource(R.drawable.icon_star_full);
                star3.setImageResource(R.drawable.icon_star_full);
                star4.setImageResource(R.drawable.icon_star_full);
                star5.setImageResource(R.drawable.icon_star);
                buttonNotNow.setVisibility(View.GONE);
                submitButtonHolder.setVisibility(View.VISIBLE);
                rating = 4;
                break;
            case R.id.imageButton5:
                star1.setImageResource(R.drawable.icon_star_full);
                star2.setImageResource(R.drawable.icon_star_full);
                star3.setImageResource(R.drawable.icon_star_full);
                star4.setImageResource(R.drawable.icon_star_full);
                star5.setImageResource(R.drawable.icon_star_full);
                buttonNotNow.setVisibility(View.GONE);
                submitButtonHolder.setVisibility(View.VISIBLE);
                rating = 5;
                break;
            // Closes the email dialog and opens a chooser for a mailto intent whose subject starts
            // with the app name.
            case R.id.buttonSure:
                dismissDialog(activityRef);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@apphelp.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activityRef.get().getString(R.string.app_name) + " App: question/suggestion");
                activityRef.get().startActivity(Intent.createChooser(emailIntent, "Send email..."));
                break;
        }
    }

    /**
     * Does nothing while the activity is finishing, when no dialog has been shown yet, or when the
     * stored dialog is already hidden.
     */
    private void dismissDialog(WeakReference<Activity> activityRef) {
        if (!activityRef.get().isFinishing()) {
            if (emailDialog != null)
                if (emailDialog.isShowing())
                    emailDialog.dismiss();
        }
    }

    /**
     * Builds the email dialog from dialog_email_us. Its listeners are attached only if the
     * activity is not finishing, and the new dialog replaces the rating dialog in emailDialog.
     */
    private void showEmailDialog(final WeakReference<Activity> activityRef) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater)  activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_email_us, null);
        builder.setView(view);

        Button notNowButton, sureButton;
        notNowButton = view.findViewById(R.id.buttonNotNow);
        sureButton = view.findViewById(R.id.buttonSure);
        // With cancelable off, back presses and outside touches do not close the dialog; only its
        // buttons do, via handleButtonClick.
        builder.setCancelable(false);

        if (!activityRef.get().isFinishing()) {
            // show() creates and displays the dialog; the listeners are then attached to views of
            // the inflated layout passed to setView.
            emailDialog = builder.show();

            notNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });
        }
    }

    /**
     * Keeps a launch counter and the time of the first launch in default shared preferences;
     * nothing is shown to the user.
     */
    public void recordLaunch(WeakReference<Activity> activityRef) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();

        long launch_count = sharedPreferences.getLong("launch_count", 0) + 1;
        // The counter wraps around: a stored 5 becomes 6, which is reset to 0, so stored values
        // cycle 1, 2, 3, 4, 5, 0, 1 and so on.
        if (launch_count > 5)
            launch_count = 0;
        prefEditor.putLong("launch_count", launch_count);

        // A stored 0 is read as never recorded, so the first call saves the current time and later
        // calls keep it.
        long date_firstLaunch = sharedPreferences.getLong("date_firstLaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            prefEditor.putLong("date_firstLaunch", date_firstLaunch);
        }

        prefEditor.apply();
    }

    /**
     * The star views are kept in fields because every star tap repaints all five. The dialog and
     * its listeners are set up only while the activity is not finishing.
     */
    public void showRateDialog(final WeakReference<Activity> activityRef) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater)  activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_rate_app, null);
        builder.setView(view);

        Button cancelButton, submitButton;
        buttonNotNow = view.findViewById(R.id.buttonNotNow);
        cancelButton = view.findViewById(R.id.buttonCancel);
        submitButton = view.findViewById(R.id.buttonSubmit);

        star1 = view.findViewById(R.id.imageButton1);
        star2 = view.findViewById(R.id.imageButton2);
        star3 = view.findViewById(R.id.imageButton3);
        star4 = view.findViewById(R.id.imageButton4);
        star5 = view.findViewById(R.id.imageButton5);
        submitButtonHolder = view.findViewById(R.id.submitButtonHolder);
        builder.setCancelable(false);

        if (!activityRef.get().isFinishing()) {
            // Stored in emailDialog so that not-now, cancel and submit close it through
            // dismissDialog.
            emailDialog = builder.show();

            buttonNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            star2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            star3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });

            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v.getId(), activityRef);
                }
            });
        }
    }

}
