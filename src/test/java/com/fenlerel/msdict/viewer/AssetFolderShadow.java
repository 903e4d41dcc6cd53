package com.fenlerel.msdict.viewer;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Host part: Robolectric lists the files of an asset folder's sub-folders as "folder/file"; Android lists each
 * sub-folder once by its name, as the app's asset copy expects.
 */
@Implements(AssetManager.class)
public class AssetFolderShadow extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // "a/x" and "a/y" both become "a". The set drops the repeat and keeps first-seen order;
        // plain files pass through unchanged.
        for (String name : ShadowArscAssetManager14.nativeList(ptr, path))
            names.add(name.split("/")[0]);
        return names.toArray(new String[0]);
    }
}
