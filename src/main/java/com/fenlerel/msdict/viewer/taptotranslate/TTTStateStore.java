package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Tap-to-translate state shared by the publisher's dictionary apps: enabled flag, the package that
 * owns the feature, the prompt type and the bubble switch. It lives in a file in shared storage
 * (the app's own files when that can't be written), so a sibling's change is seen on loadState.
 */
public class TTTStateStore {
    /**
     * Null until initialize has run.
     */
    private static TTTStateStore instance;

    private final String defaultPrompt;
    private boolean tttEnabled = true;
    private boolean popupEnabled = true;
    private String packageName;
    private String promptMode;

    private TTTStateStore(String defaultPrompt) {
        this.defaultPrompt = defaultPrompt;
        // The default holds until a stored prompt type is loaded.
        this.promptMode = defaultPrompt;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            // Loaded only here, on the first call; a sibling's later changes need an explicit
            // loadState.
            instance = new TTTStateStore(context.getString(R.string.settings_ttt_prompt_icon));
            instance.loadState(context);
        }
    }

    private static File stateFile(Context context) {
        File dir = new File(MSDictApp.getExternalMediaPath(), ".fenlerel");
        // Falls back to the app's own files when the shared folder can't be made or written;
        // siblings then don't see this app's state.
        if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            dir = context.getFilesDir();
        }
        // The same file name in either place.
        return new File(dir, "ttt-state.properties");
    }

    /**
     * Null before initialize.
     */
    public static TTTStateStore getInstance() {
        return instance;
    }

    public synchronized void loadState(Context context) {
        Properties p = new Properties();
        File file = stateFile(context);
        // A missing or unreadable file leaves p empty, so every key below takes its default.
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                // unreadable: keep the defaults
            }
        }
        // parseBoolean gives true only for "true" in any case, so any other stored value reads as
        // off.
        tttEnabled = Boolean.parseBoolean(p.getProperty("enabled", "true"));
        popupEnabled = Boolean.parseBoolean(p.getProperty("popup", "true"));
        // Null while no app has claimed the feature.
        packageName = p.getProperty("package");
        promptMode = p.getProperty("prompt", defaultPrompt);
    }

    private synchronized void save(Context context) {
        Properties p = new Properties();
        p.setProperty("enabled", String.valueOf(tttEnabled));
        p.setProperty("popup", String.valueOf(popupEnabled));
        p.setProperty("prompt", promptMode);
        // Properties can't hold null, so an unclaimed owner is left out and reads back as null.
        if (packageName != null) {
            p.setProperty("package", packageName);
        }
        // The whole file is rewritten, replacing anything a sibling stored since the last load.
        try (FileOutputStream out = new FileOutputStream(stateFile(context))) {
            p.store(out, null);
        } catch (IOException e) {
            // not written: the state holds until the next load
        }
    }

    public boolean isTttEnabled() {
        return tttEnabled;
    }

    public boolean isPopupEnabled() {
        return popupEnabled;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPromptMode() {
        return promptMode;
    }

    /**
     * With save false the change stays in memory only, and the next loadState replaces it.
     */
    public void setTttEnabled(boolean enabled, boolean save, Context context) {
        tttEnabled = enabled;
        if (save) save(context);
    }

    public void setPopupEnabled(boolean enabled, boolean save, Context context) {
        popupEnabled = enabled;
        if (save) save(context);
    }

    public void setPackageName(String name, boolean save, Context context) {
        packageName = name;
        if (save) save(context);
    }

    public void setPromptMode(String mode, boolean save, Context context) {
        promptMode = mode;
        if (save) save(context);
    }
}
