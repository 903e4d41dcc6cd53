package com.fenlerel.msdict.viewer;

import android.view.View;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Host part: Android starts the app in a new process, while Robolectric runs every test in one JVM, where the app's
 * static state would outlive a test. This is the manifest's MSDictApp, started after the app's static fields (and
 * the Remote Config stand-in's) are given back the values (and a final collection its contents) they had when the
 * JVM first loaded them, as in a new process. The last test's windows leave their screen, as a new process has none, so
 * that a late post of the last test's threads lays none of them out.
 */
public class FreshProcessApp extends MSDictApp {
    private static Map<Field, Object> initial;
    private static WindowManagerGlobal windows;

    @Override
    public void onCreate() {
        try {
            // The JVM's first onCreate records the values as loaded, and every later one puts them
            // back.
            if (initial == null) {
                initial = new HashMap<>();
                Path app = new File(MSDictApp.class.getResource("MSDictApp.class").toURI()).toPath();
                // Five levels up from com/fenlerel/msdict/viewer/MSDictApp.class is the classes
                // root, which relativize needs to turn paths into class names.
                Path classes = app.getParent().getParent().getParent().getParent().getParent();
                try (Stream<Path> files = Files.walk(classes.resolve("com/fenlerel"))) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> remember(classes.relativize(p).toString()));
                }
                remember("com/google/firebase/remoteconfig/FirebaseRemoteConfig.class");
            } else {
                for (Map.Entry<Field, Object> e : initial.entrySet())
                    restore(e.getKey(), e.getValue());
            }
            // A different WindowManagerGlobal means a new test has begun, so the last test's
            // window views are detached from their parents. The first run has none to detach.
            if (windows != null && windows != WindowManagerGlobal.getInstance()) {
                Method assignParent = View.class.getDeclaredMethod("assignParent", ViewParent.class);
                assignParent.setAccessible(true);
                for (View window : windows.getWindowViews())
                    assignParent.invoke(window, (Object) null);
            }
            windows = WindowManagerGlobal.getInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // No Play services here: the ad SDKs' bind to the advertising-id service fails, as on a device without them.
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // This runs only after the statics are reset, so the app starts from their first-load
        // values.
        super.onCreate();
    }

    /** Starts the app again as in a new process, with the files and settings that the last one left. */
    public static void newProcess() {
        ((FreshProcessApp) RuntimeEnvironment.getApplication()).onCreate();
    }

    @SuppressWarnings("unchecked")
    private static void restore(Field f, Object value) throws IllegalAccessException {
        // A final field can't be reassigned, so only its collection's or map's contents are put
        // back. remember stores nothing else for a final field.
        if (!Modifier.isFinal(f.getModifiers())) {
            f.set(null, value);
        } else if (value instanceof Collection) {
            ((Collection<Object>) f.get(null)).clear();
            ((Collection<Object>) f.get(null)).addAll((Collection<?>) value);
        } else {
            ((Map<Object, Object>) f.get(null)).clear();
            ((Map<Object, Object>) f.get(null)).putAll((Map<?, ?>) value);
        }
    }

    private static void remember(String path) {
        try {
            // Passing true runs the static initializers, so the values recorded are those a new
            // process gets. The sandbox's class loader is the one that holds the app's state.
            Class<?> c = Class.forName(path.replace(".class", "").replace('/', '.'), true, MSDictApp.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object value = f.get(null);
                    // a final collection keeps its object, and gets its first contents back
                    if (!Modifier.isFinal(f.getModifiers()))
                        initial.put(f, value);
                    else if (value instanceof Collection)
                        initial.put(f, new ArrayList<>((Collection<?>) value));
                    else if (value instanceof Map)
                        initial.put(f, new HashMap<>((Map<?, ?>) value));
                }
            }
        } catch (Throwable e) {
            // a class that can't load here holds no state of this run
        }
    }
}
