package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;


import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    @Test
    public void appAndLibraryResourcesLoad()
    {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Dictionary", app.getString(R.string.app_name));

        // The Material theme is set here so the check doesn't rest on the app's own theme.
        Context themed = new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light);
        TypedValue value = new TypedValue();
        assertTrue(themed.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true));
        // Material components throw on construction unless the theme is a MaterialComponents one.
        // Building one shows that the library's theme resources resolve.
        new MaterialButton(themed);
    }
}
