package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;

import com.fenlerel.msdict.viewer.RateTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OfferManagerTest {

    /**
     * Drops the singleton as a process restart would, so only persisted state carries over.
     */
    private static void restart() throws Exception {
        Field instance = OfferManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void anAcceptedOfferGivesItsAdFreeDaysAndOutlivesARestart() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RateTest.fetch(new HashMap<String, String>());
        BillingManager.init(activity);
        // Resets after BillingManager.init, so OfferManager starts fresh.
        restart();

        // as PopupManager, then MainActivity.showOfferAppFromPopup: the first of offer_apps
        assertTrue(OfferManager.isOfferAvailable(activity));
        String key = OfferManager.getOfferToShow(activity);
        assertEquals("office", key);
        OfferAppDialog.create(key).show(activity.getSupportFragmentManager(), OfferAppDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        OfferManager.getInstance().setCurrentOffer(key, true, activity);
        OfferAppDialog dialog = (OfferAppDialog) activity.getSupportFragmentManager().findFragmentByTag(OfferAppDialog.TAG);
        dialog.getView().findViewById(R.id.buttonDownload).performClick();
        // The download button opens the store page with a referrer attached.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.fenlerel.office&referrer="));

        // not installed yet: nothing to accept
        assertFalse(OfferManager.acceptCurrentOffer(activity));
        PackageInfo office = new PackageInfo();
        office.packageName = "com.fenlerel.office";
        shadowOf(activity.getPackageManager()).installPackage(office);
        assertTrue(OfferManager.acceptCurrentOffer(activity));
        // The ad-free end day is today plus the office's ad-free days.
        assertEquals(BillingManager.getCurrentDayIndex() + AppSettings.getAdFreeDaysOffice(), OfferManager.getInstance().getThreshold());
        // Processing happens in the same process, straight after acceptance.
        assertTrue(OfferManager.processPendingOffer(activity));

        restart();
        OfferManager.init(activity);
        // After the restart, the accepted offer is read back and still counts.
        assertTrue(OfferManager.processPendingOffer(activity));
        assertTrue(OfferManager.getInstance().isOfficeAccepted());
        // Once office is accepted, the next offer in turn is translator.
        assertEquals("translator", OfferManager.getOfferToShow(activity));

        // the partner app removed: the ad-free days end with it
        shadowOf(activity.getPackageManager()).deletePackage("com.fenlerel.office");
        assertFalse(OfferManager.processPendingOffer(activity));
    }
}
