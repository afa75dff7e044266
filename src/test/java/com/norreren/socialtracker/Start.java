/*
 * Runs the app end to end under Robolectric and prints what a user would see: the Login screen
 * first, then, after the sign-in, the activity Login starts. Each print is a "==" header with the
 * activity's simple name, followed by every visible non-empty text under its window, one per line.
 */
package com.norreren.socialtracker;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app's start here, not a test: README's start command runs it. Under Robolectric, as on a
 * phone, it starts Facebook's stand-in with README's example friends list, registers the store's
 * billing stand-in, creates the manifest's providers, launches the launcher activity, signs in
 * and prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The friends file path is relative, so it resolves against the working directory the
        // runner starts in.
        Host.boot(new File("stubs/facebook/friends.txt"), Host.store());
        Context phone = RuntimeEnvironment.getApplication();
        Login login = Robolectric.buildActivity(Login.class,
                phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName())).setup().get();
        Host.settle();
        print(login);
        Host.signIn(login);
        Host.settle();
        print(Host.next(login));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + Host.texts(activity.getWindow().getDecorView()));
    }
}
