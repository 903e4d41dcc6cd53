package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.fenlerel.msdict.misc.TrialDays;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.stubs.ActivationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Records each callback's result. null means the callback has not been called.
     */
    public static class Host extends Activity implements Activator.ActivationCallback, KeyChecker.ActivityProvider {
        Boolean finished, keyCorrect;

        public Activity getActivity() {
            return this;
        }

        public void onActivationFinished(boolean ok) {
            finished = ok;
        }

        public void onPredefinedKeyChecked(boolean isCorrect) {
            keyCorrect = isCorrect;
        }
    }

    private ActivationServer server;

    /**
     * Runs before and after each test, so none starts with, or leaves behind, a BillingManager
     * instance.
     */
    @Before
    @After
    public void freshStart() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void startServer() throws Exception {
        server = new ActivationServer();
        // Activation requests go to the stub server. The property is cleared after the test.
        System.setProperty("activation.server", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("activation.server");
        server.stop();
    }

    /**
     * Polls for up to 10 s, running the main looper every 20 ms. On timeout it returns quietly,
     * and the next assertion reports the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCodeOfTheRightFormIsRefusedByTheServerAndUnlocksNothing() throws Exception {
        // The form is checked before any request: nine digits fail, and so does this ten-digit
        // code.
        assertFalse(BillingManager.isValidCode("123456789"));
        assertFalse(BillingManager.isValidCode("9999999999"));
        Host host = Robolectric.setupActivity(Host.class);
        BillingManager.init(host);
        assertTrue(BillingManager.isValidCode("0123456789"));
        new Activator(host).startActivation("0123456789");
        String refusal = host.getString(R.string.reg_no_valid_license);
        // Waits for the refusal itself, not just any dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refusal.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("refusal shown", shown.isShowing() && refusal.equals(String.valueOf(shadowOf(shown).getMessage())));
        // The server saw the code as typed.
        assertEquals("0123456789", server.requests.get(0).get("key"));
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The failure is checked only after the dialog is dismissed and the looper has run.
        assertEquals(Boolean.FALSE, host.finished);
        assertFalse(BillingManager.getInstance().isActivated());
    }

    @Test
    public void aPreinstalledKeyIsOnlyCheckedAndRefused() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        new KeyChecker(host).check("0123456789");
        waitFor(() -> host.keyCorrect != null);
        assertEquals(Boolean.FALSE, host.keyCorrect);
        // A preinstalled key is sent with check=true, and a refusal activates nothing.
        assertEquals("true", server.requests.get(0).get("check"));
        assertFalse(BillingManager.getInstance().isActivated());
    }

    @Test
    public void trialDaysLeftCountFromTheStoredInstallDayAndEndWhenSpent() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        BillingManager.init(ctx);
        int today = BillingManager.getCurrentDayIndex();
        assertEquals(today, TrialDays.getInstalledDays(ctx));
        // With the install day at or past 10, the 7-day rule holds. At today + 1 it does not, and
        // def_14 gives 14.
        assertEquals(7, TrialDays.getTrialDays(ctx, "10_7-def_14"));
        assertEquals(14, TrialDays.getTrialDays(ctx, (today + 1) + "_7-def_14"));

        // A later start keeps the stored day: 20 days on, a 14-day trial is spent.
        DeviceIdStore store = new DeviceIdStore(ctx);
        // The stored entry (0,0,0) holds the install day, moved 20 days back.
        store.setSection((short) 0xF, Short.MAX_VALUE);
        store.setKey((short) 0, (short) 0, (short) 0);
        store.entries.elementAt(store.findEntry((short) 0, (short) 0, (short) 0)).lastDay = today - 20;
        store.save();
        // Clears callbacks queued by the first init so they do not reach the next instance.
        BillingManager.pendingCallbacks.clear();
        freshStartQuietly();
        BillingManager.init(ctx);
        assertEquals(20, BillingManager.getInstance().getDaysSinceInstall());
        assertTrue(TrialDays.getTrialDays(ctx, "def_14") - BillingManager.getInstance().getDaysSinceInstall() <= 0);

        // An install day in the future (the clock set back) counts as long expired.
        store.entries.elementAt(0).lastDay = today + 5;
        store.save();
        freshStartQuietly();
        BillingManager.init(ctx);
        // A future install day is replaced by day 1, so the trial is long spent.
        assertEquals(1, BillingManager.getInstance().getInstallDay());
    }

    /**
     * freshStart declares Exception, which the test method does not.
     */
    private void freshStartQuietly() {
        try {
            freshStart();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
