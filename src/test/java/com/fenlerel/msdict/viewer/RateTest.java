package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.config.AppSettings;
import com.fenlerel.config.FetchListener;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.activation.DeviceIdentity;
import com.fenlerel.msdict.misc.RateConditions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private FragmentActivity activity;
    private SharedPreferences prefs;
    private String deviceKey;

    @Before
    public void setUp() {
        // Each test starts from a fetch with no remote values, so the default settings apply.
        fetch(new HashMap<String, String>());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        deviceKey = DeviceIdentity.getDeviceKey(activity);
    }

    /** The app fetches its remote settings, which hold the given values. */
    public static void fetch(Map<String, String> remote) {
        FirebaseRemoteConfig.getInstance().setRemoteValues(remote);
        AppSettings.fetchConfig(new FetchListener() {
            @Override
            public void onFetchSucceeded() {
            }

            @Override
            public void onFetchFailed() {
            }
        });
        // The fetch's result arrives through the main looper. Idling delivers it before the caller
        // reads the settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog showRateDialog() {
        new RateDialogFragment().show(activity.getSupportFragmentManager(), "Rate Dialog Fragment");
        // show() only commits a fragment transaction, and idling runs it so the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void afterTheFirstDaysRatingOpensTheStorePageOnce() {
        // installed today: the first rate_show_first (3) days pass before the app asks
        assertTrue(RateManager.isRateDue(prefs, deviceKey));
        assertFalse(RateConditions.areMet(activity));
        // With the first-days wait at 0, the conditions hold on the day of install.
        fetch(Collections.singletonMap("rate_show_first", "0"));
        assertTrue(RateConditions.areMet(activity));

        showRateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Once rated, the dialog is never due again.
        assertFalse(RateManager.isRateDue(prefs, deviceKey));
    }

    @Test
    public void laterAsksAgainAfterTheIntervalAndNoThanksNever() {
        showRateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Later, the dialog is not due on the same day.
        assertFalse(RateManager.isRateDue(prefs, deviceKey));
        int interval = AppSettings.getRateInterval();
        // Backdating the shown day by exactly the interval makes the dialog due. With an interval
        // of 7, the shown day becomes today − 7.
        prefs.edit().putInt(RateManager.PREF_SHOWN_DAY, BillingManager.getCurrentDayIndex() - interval).commit();
        assertTrue(RateManager.isRateDue(prefs, deviceKey));

        showRateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After No thanks, the same backdating leaves it not due, because the refusal outlasts the
        // interval.
        prefs.edit().putInt(RateManager.PREF_SHOWN_DAY, BillingManager.getCurrentDayIndex() - interval).commit();
        assertFalse(RateManager.isRateDue(prefs, deviceKey));
    }
}
