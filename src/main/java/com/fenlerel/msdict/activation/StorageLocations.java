/*
 * Lists the paths of mounted storage volumes and keeps a label for each path, which getVolumeLabel
 * returns. Unless aExternalOnly is set, findStorageVolumes first asks StorageManager for its
 * volume list through reflection. If aExternalOnly is set or reflection yields nothing, it falls
 * back to the primary external directory, plus paths parsed from the output of the mount command
 * when not external-only. Each listing builds a fresh map and then replaces the static volumeMap.
 * Reflection and process failures are swallowed and become null, false or true defaults. The
 * public methods are synchronized on the class because they share the static map and the cached
 * external path.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.msdict.viewer.R;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageLocations {

    static class StorageVolume {
        public String path;
        public String label;
        public boolean removable;
        public boolean primary;
    }


    /**
     * Mount lines are searched for these prefixes in array order, and the first one found marks
     * where the path starts.
     */
    static final String[] mountPrefixes = new String[]
            {"/mnt/", "/Removable/", "/storage/"};

    private static Map<String, StorageVolume> volumeMap = null;
    /**
     * Cached primary external storage path; it marks the primary volume and keeps mount parsing
     * from listing that path twice.
     */
    private static String externalPath = null;

    /**
     * With aExternalOnly set, the result holds at most the primary external directory, and only
     * when it is mounted read-write or read-only.
     */
    public static synchronized ArrayList<String> findStorageVolumes(Context context, boolean aExternalOnly) {
        if (!aExternalOnly) {
            ArrayList<String> list = listVolumesViaStorageManager(context);
            if (list != null)
                return list;
        }

        ArrayList<String> list = new ArrayList<String>();
        // The map is built locally and published only at the end. Meanwhile getVolumeLabel, called
        // from parseMountLine, still reads the map from the previous listing.
        HashMap<String, StorageVolume> ourVolumeMap = new HashMap<String, StorageVolume>(1);
        if (externalPath == null)
            externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        String st = Environment.getExternalStorageState();
        if (st.equals(Environment.MEDIA_MOUNTED) || st.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            list.add(externalPath);

            StorageVolume volume = new StorageVolume();
            volume.path = externalPath;
            volume.primary = true;
            volume.label = context.getText(R.string.external_storage).toString();
            volume.removable = true;
            ourVolumeMap.put(externalPath, volume);
        }

        if (!aExternalOnly) {
            Process process = null;
            InputStream output = null;
            try {
                // Runs mount with stderr merged into stdout and parses the output only after the
                // command exits with status 0.
                process = new ProcessBuilder().command("mount")
                        .redirectErrorStream(true).start();

                if (process.waitFor() == 0) {
                    output = process.getInputStream();
                    StringBuilder line = new StringBuilder();
                    byte[] buffer = new byte[4096];
                    // Reads in 4096-byte chunks and splits lines on newline, casting each byte
                    // straight to a char. The loop stops after the first read that does not fill
                    // the buffer, for example 4096 then 904 bytes, or a -1 at end.
                    for (int read;;) {
                        read = output.read(buffer);

                        char c;
                        for (int i = 0; i < read; i++) {
                            c = (char) buffer[i];
                            if (c == '\n') {
                                parseMountLine(list, ourVolumeMap, line.toString());
                                line.delete(0, line.length());
                            } else
                                line.append(c);
                        }
                        if (read != buffer.length)
                            break;
                    }
                    // Handles a last line that has no trailing newline.
                    if (line.length() > 0) {
                        parseMountLine(list, ourVolumeMap, line.toString());
                    }
                }
            } catch (Throwable tr) {
            } finally {
                // The stream and process are cleaned up whatever happened, and the list keeps
                // whatever lines were parsed before a failure.
                try {
                    if (output != null)
                        output.close();
                } catch (Throwable th2) {
                }
                try {
                    stopProcess(process);
                } catch (Throwable th2) {
                }
            }
        }

        volumeMap = ourVolumeMap;
        return list;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, and only
     * then is the process destroyed.
     */
    private static void stopProcess(Process process) {
        if (process == null)
            return;

        try {
            try {
                process.exitValue();
            } catch (IllegalThreadStateException ex) {
                process.destroy();
            }
        } catch (Throwable th) {
        }
    }

    private static void parseMountLine(ArrayList<String> list, HashMap<String, StorageVolume> aMap, String aLine) {
        // Accepts only lines with one of these filesystem types and skips lines that mention asec
        // or apk. For example, "dev /storage/ext_sd vfat rw" yields the path "/storage/ext_sd",
        // from the prefix up to the next space.
        if (aLine.contains(" vfat ") || aLine.contains(" texfat ") || aLine.contains(" tntfs ")) {
            if (aLine.contains("asec") || aLine.contains("apk"))
                return;

            int  pathPos = -1;
            for (int i = 0; i < mountPrefixes.length; i++) {
                pathPos = aLine.indexOf(mountPrefixes[i]);
                if (pathPos != -1)
                    break;
            }
            if (pathPos == -1)
                return;

            int  pathEnd = aLine.indexOf(' ', pathPos);
            if (pathEnd == -1)
                return;

            String path = aLine.substring(pathPos, pathEnd);
            // The primary path was already added from Environment, so it is not listed a second
            // time.
            if (path.equals(externalPath))
                return;

            list.add(path);

            StorageVolume volume = new StorageVolume();
            volume.path = path;
            volume.label = getVolumeLabel(path);
            volume.removable = true;
            aMap.put(path, volume);
        }
    }

    public static synchronized String getVolumeLabel(String aPath) {
        if (volumeMap != null) {
            StorageVolume volume = volumeMap.get(aPath);
            if (volume != null)
                return volume.label;
        }

        // The fallback label is the last path segment, with underscores turned into spaces,
        // trimmed, and its first letter uppercased; "/storage/ext_sd" becomes "Ext sd".
        String label = aPath.substring(aPath.lastIndexOf('/') + 1).replace('_', ' ').trim();
        return label.substring(0, 1).toUpperCase(Locale.ENGLISH) + label.substring(1);
    }

    private static ArrayList<String> listVolumesViaStorageManager(Context aContext) {
        StorageManager mgr = (StorageManager) aContext.getSystemService(Context.STORAGE_SERVICE);
        if (mgr == null)
            return null;

        if (externalPath == null)
            externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        Object[] volumes = getVolumeArray(mgr);
        if (volumes == null)
            return null;

        ArrayList<String> list = new ArrayList<String>();
        Map<String, StorageVolume> ourVolumeMap = new HashMap<String, StorageVolume>(volumes.length + 5);

        // iterate on all mount points
        for (int i = 0; i < volumes.length; i++) {
            Object volume = volumes[i];
            if (volume == null)
                continue;

            String path = getVolumePath(volume);
            String desc = getVolumeDescription(aContext, volume);

            boolean mounted = isVolumeMounted(mgr, path);

            // if there is no name use the last part in the pathname
            if ((desc == null || desc.length() == 0) && path != null && mounted)
                desc = getVolumeLabel(path);

            // Volumes that are unmounted, or whose path or label could not be found, are left out
            // of both the list and the map.
            if (path == null || desc == null || !mounted)
                continue;

            boolean removable = isVolumeRemovable(volume);

            StorageVolume v = new StorageVolume();
            v.label = desc;
            v.path = path;
            v.removable = removable;
            // A volume is primary when its path equals the Environment external storage directory.
            v.primary = path.equals(externalPath);

            list.add(path);
            ourVolumeMap.put(path, v);
        }

        volumeMap = ourVolumeMap;
        return list;
    }

    private static Object[] getVolumeArray(StorageManager mgr) {
        try {
            // getVolumeList is looked up by reflection; any failure returns null, and the caller
            // then falls back to parsing mount output.
            Method methodGetVolumeList = mgr.getClass().getMethod("getVolumeList");
            return (Object[]) methodGetVolumeList.invoke(mgr);
        } catch (Throwable ex) {
            return null;
        }
    }

    private static boolean isVolumeMounted(StorageManager mgr, String path) {
        try {
            Method methodGetVolumeState = mgr.getClass().getMethod("getVolumeState", String.class);
            String state = (String) methodGetVolumeState.invoke(mgr, path);
            // Only the states "mounted" and "mounted_ro" count; a reflection failure or null state
            // counts as unmounted.
            return state.equals("mounted") || state.equals("mounted_ro");
        } catch (Throwable ex) {
            return false;
        }
    }

    private static String getVolumePath(Object volume) {
        try {
            Method methodGetPath = volume.getClass().getMethod("getPath");
            return (String) methodGetPath.invoke(volume);
        } catch (Throwable ex) {
            return null;
        }
    }

    private static String getVolumeDescription(Context aContext, Object volume) {
        String desc = null;
        int descId = 0;
        try {
            // The description is first resolved from a resource id. Failing that, getDescription
            // is used, and a string starting with "@" is looked up as an android resource name.
            Method methodGetDescriptionId = volume.getClass().getMethod("getDescriptionId");
            descId = (Integer) methodGetDescriptionId.invoke(volume);
            desc = aContext.getString(descId);
        } catch (Throwable th) {
        }
        if (desc == null || desc.length() == 0) {
            try {
                Method methodGetDescription = volume.getClass().getMethod("getDescription");
                desc = (String) methodGetDescription.invoke(volume);
                try {
                    if (desc.startsWith("@")) {
                        int res = aContext.getResources().getIdentifier(desc.substring(1), null, "android");
                        if (res != 0)
                            desc = aContext.getString(res);
                    }
                } catch (Throwable th) {
                }
            } catch (Throwable ex) {
            }
        }
        return desc;
    }

    private static boolean isVolumeRemovable(Object volume) {
        try {
            Method methodIsRemovable = volume.getClass().getMethod("isRemovable");
            return (Boolean) methodIsRemovable.invoke(volume);
        } catch (Throwable ex) {
        }
        // A volume whose removability cannot be read is treated as removable.
        return true;
    }
}
