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

import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.stubs.RecordServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Test helper: the app as a user starts it from its icon, storage allowed and the agreement accepted. */
public class RunningApp {
    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the intent the launcher sends, or null if the manifest has no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Accepts the agreement on the EULA screen and returns the intent it starts. */
    public static Intent accept(EulaActivity eula) {
        ((CheckBox) eula.findViewById(R.id.checkAccept)).setChecked(true);
        eula.findViewById(R.id.buttonAccept).performClick();
        // The started activity is only recorded, so the caller has to open it.
        return shadowOf(eula).getNextStartedActivity();
    }

    /** The record server stand-in the app of the running test reads from. */
    public static RecordServer records;

    /**
     * Serves each bundled dictionary's file (stubs/data/NAME.dic) as the edition its bundled cache names, on a
     * new record server stand-in that the catalog's record server setting points at.
     */
    public static RecordServer serve() throws IOException {
        File served = Files.createTempDirectory("records").toFile();
        // deleteOnExit deletes in reverse order of registration, so the files go before their
        // directory.
        served.deleteOnExit();
        // Each name in the bundled cache directory needs its .dic under stubs/data, or the copy
        // throws.
        for (String name : new File("src/main/assets/cache").list()) {
            File dic = new File(served, name + ".dic");
            dic.deleteOnExit();
            Files.copy(new File("stubs/data/" + name + ".dic").toPath(), dic.toPath());
            // The file's modification time is set to the cache header, so the server reports the
            // edition the bundled cache names. The header must parse as a long.
            dic.setLastModified(Long.parseLong(new FileSystemCache(name, "src/main/assets/cache").getHeader()));
        }
        RecordServer server = new RecordServer(served);
        // The property is set for the whole JVM, and the last server started wins.
        System.setProperty(DictionaryInfo.SERVER_PROPERTY, "localhost:" + server.getPort());
        return server;
    }

    /**
     * Starts MainActivity through the EULA screen, with the record server stand-in (the last test's stopped), and lets
     * the main looper run until it has settled.
     */
    public static ActivityController<MainActivity> start() {
        if (records != null)
            records.stop();
        try {
            records = serve();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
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
        // Up to 10 rounds 30 ms apart (about 300 ms) let background threads post. The final idle
        // runs what arrived during the last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // When interrupted, it stops waiting and skips the final idle.
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees under a view, in screen order. */
    public static void texts(View view, List<String> out) {
        // A subtree that is invisible or gone shows nothing, so it is skipped whole.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
