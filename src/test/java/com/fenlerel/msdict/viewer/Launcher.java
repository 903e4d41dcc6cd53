package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenlerel.stubs.AudioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the README's start command (not a test): runs the app in Robolectric as Android does from the
 * launcher icon, with the record and audio server stand-ins serving the sample dictionaries on this machine (RunningApp
 * starts the record server with the app), lets the main looper run, prints the texts on the screen and writes a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        AudioServer sounds = new AudioServer(new File("stubs/data/sample.txt"));
        System.setProperty(DictionaryInfo.AUDIO_PROPERTY, sounds.getFullBase().replaceAll("^http://|/$", ""));
        try {
            MainActivity main = RunningApp.start().get();
            View screen = main.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            RunningApp.texts(screen, texts);
            System.out.println("Screen of " + main.getLocalClassName() + ":\n  " + String.join("\n  ", texts));

            // Real pixels need the NATIVE graphics mode. The decor view has its size from the
            // layout that start's idling ran.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // These stop even when the run fails, the record server being the one RunningApp.start
            // opened.
            RunningApp.records.stop();
            sounds.stop();
        }
    }
}
