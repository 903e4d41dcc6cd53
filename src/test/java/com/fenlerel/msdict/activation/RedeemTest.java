package com.fenlerel.msdict.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.buy.BuyBottomSheet;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.FreshProcessApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RunningApp;
import com.fenlerel.msdict.viewer.download.TrialManager;
import com.fenlerel.stubs.ActivationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    private ActivationServer server;

    @Before
    public void setUp() throws Exception {
        server = new ActivationServer();
        System.setProperty("activation.server", server.url());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("activation.server");
        server.stop();
    }

    @Test
    public void onlyACodeOfTheRightFormIsSentAndTheRefusalUnlocksNothing() throws Exception {
        MainActivity main = RunningApp.start().get();
        main.showRedeemDialog(false);
        RunningApp.idle();
        AlertDialog dialog = (AlertDialog) ((RedeemDialog) main.getSupportFragmentManager()
                .findFragmentByTag("RedeemDialog")).getDialog();
        EditText code = dialog.findViewById(R.id.text_input_edit);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK stays disabled until the code has the right form. Eight digits are not enough.
        assertFalse(ok.isEnabled());
        code.setText("12345678");
        assertFalse(ok.isEnabled());
        code.setText("0123456789");
        assertTrue(ok.isEnabled());

        ok.performClick();
        String refusal = main.getString(R.string.reg_no_valid_license);
        // Idles until the server has seen a request and the refusal is showing, for at most 300
        // rounds.
        for (int i = 0; i < 300 && server.requests.isEmpty() | !refusal.equals(shownMessage()); i++)
            RunningApp.idle();
        assertEquals(refusal, shownMessage());
        assertEquals("0123456789", server.requests.get(0).get("key"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        RunningApp.idle();
        assertFalse(BillingManager.getInstance().isActivated());
        // Neither local state nor a billing refresh grants full access.
        assertFalse(MSDictApp.hasFullAccess(main) || BillingFacade.refreshPremium(main));
    }

    @Test
    public void aSpentTrialLocksTheAppOutWhenThePurchaseSheetCloses() throws Exception {
        // installed five days ago; the catalog's trial is one day
        DeviceIdStore store = new DeviceIdStore(RuntimeEnvironment.getApplication());
        store.setSection((short) 0xF, Short.MAX_VALUE);
        store.setKey((short) 0, (short) 0, (short) 0);
        store.entries.elementAt(store.findEntry((short) 0, (short) 0, (short) 0)).lastDay = BillingManager.getCurrentDayIndex() - 5;
        store.save();
        // A new process, so the rewritten store is read at start.
        FreshProcessApp.newProcess();
        MainActivity main = RunningApp.start().get();
        // A one-day trial, five days after install, gives 1 − 5 = −4.
        assertEquals(-4, TrialManager.getInstance(main).getRemainingDays());
        main.showGoPremium("Drawer_Menu");
        RunningApp.idle();
        BuyBottomSheet sheet = (BuyBottomSheet) main.getSupportFragmentManager().findFragmentByTag(BuyBottomSheet.TAG);
        // A spent trial shows the no-trial label.
        assertEquals(main.getString(R.string.label_about_no_trial), ((TextView) sheet.getView().findViewById(R.id.trial_days)).getText().toString());
        assertFalse(main.isFinishing());
        sheet.dismiss();
        RunningApp.idle();
        // Closing the sheet with the trial spent finishes the activity.
        assertTrue(main.isFinishing());
    }

    /**
     * null when no dialog exists or the latest one is not showing.
     */
    private static String shownMessage() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown != null && shown.isShowing() ? String.valueOf(shadowOf(shown).getMessage()) : null;
    }
}
