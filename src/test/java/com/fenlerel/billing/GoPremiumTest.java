package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.buy.BuyBottomSheet;
import com.fenlerel.buy.SubscriptionDialog;
import com.fenlerel.buy.TripleSubscriptionDialog;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.EulaActivity;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RunningApp;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoPremiumTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = RunningApp.start().get();
        // The prices the store reports for the products the catalog sells.
        String[][] products = {{"sample_premium", "4.99"}, {"sample_yearly_20", "19.99"}, {"sample_yearly", "29.99"},
                {"sample_quarterly", "9.99"}, {"sample_monthly", "3.99"}};
        for (String[] p : products)
            BillingFacade.setSkuDetails("{\"productId\":\"" + p[0] + "\",\"type\":\"inapp\",\"price\":\"$" + p[1]
                    + "\",\"price_amount_micros\":1,\"price_currency_code\":\"USD\"}");
        BillingFacade.setCurrentProduct("sample_premium");
    }

    private static void remote(Map<String, String> values) {
        // Fetched values take effect only once activated, so both calls are needed.
        FirebaseRemoteConfig.getInstance().setRemoteValues(values);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private View offer(String inAppType, String tag, int priceView, String price) {
        remote(Collections.singletonMap("inapp_type", inAppType));
        main.showGoPremium("Drawer_Menu");
        RunningApp.idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Prices can arrive after the dialog opens. Idle up to 100 times until the expected price
        // shows.
        for (int i = 0; i < 100 && !text(dialog.getView(), priceView).contains(price); i++)
            RunningApp.idle();
        // The shown text is the failure message, so a mismatch reports what the dialog held.
        assertTrue(text(dialog.getView(), priceView), text(dialog.getView(), priceView).contains(price));
        return dialog.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void eachOfferShowsTheStorePricesAndBuyingWithoutTheStoreLeavesTheAppUnpaid() {
        // The triple offer shows the sample_yearly price in its discount text, with quarterly and
        // monthly buttons.
        View triple = offer("subscription-triple", TripleSubscriptionDialog.TAG, R.id.textDiscount, "$29.99");
        assertEquals("3 months $9.99", text(triple, R.id.buy_button_three_months));
        assertEquals("1 month $3.99", text(triple, R.id.buy_button_month));
        triple.findViewById(R.id.imageClose).performClick();
        RunningApp.idle();
        // The single subscription offer shows the sample_yearly_20 price, $19.99.
        offer("subscription", SubscriptionDialog.TAG, R.id.textDiscount, "$19.99").findViewById(R.id.imageClose).performClick();
        RunningApp.idle();

        // The one-time offer shows sample_premium's $4.99. Buying without the store only raises a
        // toast.
        offer("one-time", BuyBottomSheet.TAG, R.id.buy_button, "$4.99").findViewById(R.id.buy_button).performClick();
        RunningApp.idle();
        assertEquals("Google Play billing is not available", ShadowToast.getTextOfLatestToast());
        // The activity stays open and the app stays unpaid.
        assertFalse(main.isFinishing() || BillingFacade.refreshPremium(main));
        assertTrue(AdHelper.isAdsEnabled(main));
    }

    @Test
    public void aTestSetPurchaseMakesTheAppPremiumWithoutAdsOrLocks() {
        // Per the first assert, this dictionary is disabled while the app is unpaid.
        DictionaryInfo locked = new DictionaryInfo("locked", "de", 0, 0, "http://localhost/records/locked.dic", null, null, null, null, true);
        assertFalse(DictionaryManager.getInstance(main).isDictionaryEnabled(main, locked));
        assertEquals(View.VISIBLE, main.getBottomBar().getVisibility());
        BillingFacade.setPurchase(main, "sample_premium", false);
        // Let the UI react to the purchase before checking ads and the bottom bar.
        RunningApp.idle();
        assertTrue(BillingFacade.refreshPremium(main));
        assertFalse(AdHelper.isAdsEnabled(main));
        assertEquals(View.GONE, main.getBottomBar().getVisibility());
        assertTrue(DictionaryManager.getInstance(main).isDictionaryEnabled(main, locked));
    }

    @Test
    public void theToolbarsOfflineSwitchTakesAnUnpaidUserToGoPremiumNotTheDownload() {
        Switch offline = main.findViewById(R.id.layoutToolbar).findViewById(R.id.switchOfflineMode);
        assertTrue(offline.isShown());
        offline.performClick();
        RunningApp.idle();
        // The switch springs back: an unpaid user gets the one-time offer instead of offline mode.
        assertFalse(offline.isChecked());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(BuyBottomSheet.TAG) != null);
    }

    @Test
    public void theRemoveAdsChoiceIsRemembered() {
        // The start intent carries REMOVE_ADS, so its dialog is already up.
        assertEquals("com.fenlerel.msdict.intent.action.REMOVE_ADS", main.getIntent().getAction());
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(RemoveAdsDialog.TAG);
        dialog.getView().findViewById(R.id.buttonContinueWithAds).performClick();
        RunningApp.idle();
        // A fresh launch starts the next screen with no action, because the choice to keep ads was
        // stored.
        EulaActivity next = Robolectric.buildActivity(EulaActivity.class, RunningApp.launchIntent()).setup().get();
        Intent start = shadowOf(next).getNextStartedActivity();
        assertNull(start.getAction());
    }
}
