package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.download.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void fromTheIconTheAcceptedAgreementLeadsToTheHomeCardsAndTheDrawer() {
        MainActivity main = RunningApp.start().get();

        List<String> texts = new ArrayList<>();
        RunningApp.texts(main.findViewById(R.id.details_pane), texts);
        // containsAll lets the pane hold other texts too; the failure message lists what was
        // found.
        assertTrue(texts.toString(), texts.containsAll(List.of("Word of the Day", "Recent", "Rate the app", "Invite friends")));
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            items.add(((DrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        assertTrue(items.toString(), items.containsAll(List.of("Favorites", "Recent", "Settings", "About")));

        // the next start skips the agreement
        EulaActivity again = Robolectric.buildActivity(EulaActivity.class, RunningApp.launchIntent()).setup().get();
        // With the agreement already accepted, EulaActivity goes straight on to MainActivity and
        // finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void leavingTheAgreementUnacceptedEndsTheApp() {
        ActivityController<EulaActivity> eula = Robolectric.buildActivity(EulaActivity.class, RunningApp.launchIntent()).setup();
        // A click on accept alone starts no activity.
        eula.get().findViewById(R.id.buttonAccept).performClick();
        assertNull(shadowOf(eula.get()).getNextStartedActivity());

        eula.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(eula.get().isFinishing());
        assertNull(shadowOf(eula.get()).getNextStartedActivity());
    }

    @Test
    public void storagePermissionDeniedTwiceClosesTheApp() throws InterruptedException {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, RunningApp.launchIntent()).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, RunningApp.accept(eula)).setup().get();

        deny(main);
        // Confirming the rationale brings the prompt up again for the second denial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the rationale
        RunningApp.idle();
        assertFalse(main.isFinishing());

        deny(main);
        // The second denial finishes the activity.
        assertTrue(main.isFinishing());
    }

    /** The user reads the system's storage prompt, then denies. */
    private static void deny(MainActivity main) throws InterruptedException {
        // The permission prompt is an activity started for a result, with the requested names in
        // its extra.
        Intent prompt = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // This wait is real time, taken between the prompt and the answer.
        Thread.sleep(700); // the app takes a quicker answer for one the system gave without asking
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial is delivered the way the system's permission activity returns it.
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, answer);
    }

    @Test
    public void theBundledDictionaryIsCopiedOnceAndNotAgainOnAClearCache() throws Exception {
        MainActivity main = RunningApp.start().get();
        File record = new File(DictionaryManager.getInstance(main).getCacheDir(), "sample/REC_1");
        assertTrue(Files.readAllBytes(record.toPath()).length > 0);

        // If the next start copied the bundle again, this content would be overwritten.
        Files.write(record.toPath(), "updated".getBytes(StandardCharsets.US_ASCII));
        RunningApp.open(RunningApp.accept(Robolectric.buildActivity(EulaActivity.class, RunningApp.launchIntent()).setup().get()));
        assertEquals("updated", new String(Files.readAllBytes(record.toPath()), StandardCharsets.US_ASCII));
    }
}
