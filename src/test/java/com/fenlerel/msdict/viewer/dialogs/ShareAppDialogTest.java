package com.fenlerel.msdict.viewer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareAppDialogTest {

    @Test
    public void sharingSendsTheStoreLinkThroughTheChooserOrTheGrid() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup, so the dialog later inflates under the app theme.
        controller.get().setTheme(R.style.Theme_MSDict_Light);
        FragmentActivity activity = controller.setup().get();
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

        ShareAppDialog.shareApp(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // endsWith, because the shared text may put a message before the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // the dialog's own grid lists the apps that take the text and sends it to the one tapped
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        // The fake app matches only ACTION_SEND with type text/plain. The grid finds it only if
        // the dialog queries with exactly that intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        ShareAppDialog dialog = ShareAppDialog.show(activity);
        // show() commits the fragment. Idling runs the commit, so getView() is no longer null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = dialog.getView().findViewById(R.id.items);
        // RecyclerView creates its children only once measured and laid out. Without this,
        // getChildAt(0) is null.
        items.measure(0, 0);
        items.layout(0, 0, 400, 400);
        items.getChildAt(0).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }
}
