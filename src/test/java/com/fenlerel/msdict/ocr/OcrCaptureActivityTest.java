package com.fenlerel.msdict.ocr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RunningApp;
import com.fenlerel.stubs.ImageFileCamera;
import com.fenlerel.stubs.SidecarTextRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = {ImageFileCamera.class, SidecarTextRecognizer.class},
        instrumentedPackages = "com.google.android.gms.vision")
public class OcrCaptureActivityTest {

    private OcrCaptureActivity start(boolean granted, Intent intent) throws Exception {
        // The stub camera serves this page image as its frames.
        ImageFileCamera.show(new File("src/test/resources/ocr/page.png"));
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        ActivityController<OcrCaptureActivity> controller = Robolectric.buildActivity(OcrCaptureActivity.class, intent);
        // The theme is set before setup so the layout inflated there uses it.
        controller.get().setTheme(R.style.Theme_MSDict_Light);
        OcrCaptureActivity activity = controller.setup().get();
        // The preview surface comes up.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied first because one may add or remove callbacks while the list is
        // walked.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            // Robolectric never creates the surface itself; calling surfaceCreated is what starts
            // the preview.
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    private static List<String> words(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add((String) list.getAdapter().getItem(i));
        }
        return words;
    }

    @Test
    public void listsTheWordsInViewAndSearchesTheTappedOne() throws Exception {
        ActivityController<MainActivity> main = RunningApp.start();
        ArrayList<View> camera = new ArrayList<>();
        // The camera button is found by its content description.
        main.get().getSearchView().findViewsWithText(camera, main.get().getString(R.string.search_camera),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        camera.get(0).performClick();
        OcrCaptureActivity activity = start(true, shadowOf(main.get()).getNextStartedActivity());
        ListView list = activity.findViewById(R.id.listDetectedWords);
        // Recognition runs off the main thread, so this polls up to 100 times, 20 ms apart (about
        // 2 s), for three words.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        // "Torn page" lies above the strip; "hello" repeats "Hello".
        assertEquals(Arrays.asList("Hello", "world", "again"), words(list));

        // The list must be laid out before its rows exist to be clicked; 320 matches the w320dp
        // width at mdpi.
        list.layout(0, 0, 320, 300);
        shadowOf(list).populateItems();
        // Row 1 is "world".
        shadowOf(list).performItemClick(1);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("world", search.getStringExtra(SearchManager.QUERY));
        assertTrue(activity.isFinishing());
        // The search intent is handed back to the running main activity.
        main.newIntent(search);
        RunningApp.idle();
        assertEquals("world", main.get().getSearchView().getQuery().toString());
    }

    @Test
    public void aNewCameraReleasesTheEngineOfTheLastOne() throws Exception {
        OcrCaptureActivity activity = start(true, null);
        OcrEngine first = ReflectionHelpers.getField(activity, "ocrEngine");
        // Request code 2 with a grant starts a new camera; the first engine's recognizer must be
        // cleared by then.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ReflectionHelpers.getField(first, "recognizer"));
    }

    @Test
    public void deniedPermissionShowsTheRationaleAndStartsNoCamera() throws Exception {
        OcrCaptureActivity activity = start(false, null);
        // The system answers at once, without asking the user.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The rationale dialog is posted, so the looper runs before the dialog is read.
        shadowOf(activity.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_camera_rationale_dialog),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(ImageFileCamera.running());
    }
}
