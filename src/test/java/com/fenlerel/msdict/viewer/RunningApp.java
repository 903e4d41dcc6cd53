package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Test helper: the app as a user starts it from its icon, storage allowed and the agreement accepted. */
public class RunningApp {
    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Accepts the agreement on the EULA screen and returns the intent it starts. */
    public static Intent accept(EulaActivity eula) {
        ((CheckBox) eula.findViewById(R.id.checkAccept)).setChecked(true);
        eula.findViewById(R.id.buttonAccept).performClick();
        return shadowOf(eula).getNextStartedActivity();
    }

    /** Starts MainActivity through the EULA screen and lets the main looper run until it has settled. */
    public static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, launchIntent()).setup().get();
        return open(accept(eula));
    }

    /** Starts MainActivity with the given intent, as the system hands it over. */
    public static ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main;
    }

    /** Runs the main looper, and again while background work posts to it. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees under a view, in screen order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
