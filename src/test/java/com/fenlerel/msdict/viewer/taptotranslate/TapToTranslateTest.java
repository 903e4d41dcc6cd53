package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        TTTStateStore.initialize(app);
        TTTStateStore.getInstance().setPackageName(app.getPackageName(), true, app);
        // the user copies in another app: this one is in the background
        TapToTranslateManager.getInstance().setHidden(false, app);
    }

    private Intent copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void copiedWordStartsTheBubble() {
        TTTStateStore.getInstance().setTttEnabled(true, true, app);
        TapToTranslateManager.getInstance().refresh(app);
        Intent bubble = copy(" serendipity ");
        assertEquals("com.fenlerel.msdict.viewer.TTTCircleActivity", bubble.getComponent().getClassName());
        assertEquals("serendipity", bubble.getStringExtra("ttt-text"));
    }

    @Test
    public void offMeansNoBubble() {
        TTTStateStore.getInstance().setTttEnabled(false, true, app);
        TapToTranslateManager.getInstance().refresh(app);
        assertNull(copy("word"));
    }
}
