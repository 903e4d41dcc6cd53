package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenlerel.monetization.SmartNativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Ads as an unpaid user meets them in the running app; the ad networks are not reachable here. */
@RunWith(RobolectricTestRunner.class)
public class AdsInAppTest {
    @Before
    public void setUp() throws Exception {
        // Both ad slots use the facebook network, which cannot be reached here, so the ad fails.
        Map<String, String> remote = new HashMap<>();
        remote.put("article_native_ad", "facebook");
        remote.put("banner_type_new", "facebook");
        remote(remote);
    }

    /**
     * Set values take effect only after both fetch and activate.
     */
    private static void remote(Map<String, String> values) {
        FirebaseRemoteConfig.getInstance().setRemoteValues(values);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    @Test
    public void aFailedNativeAdUnderTheArticleFallsThroughToTheBannersPremiumCard() throws Exception {
        MainActivity main = RunningPronunciationTest.openArticle("tree");
        SmartNativeAd ad = RunningSearchTest.pane(main).getView().findViewById(R.id.smartNativeAd);
        View banner = main.getBottomBar();
        // The banner switches to the premium card only after the native ad has failed.
        RunningSearchTest.await(() -> banner.findViewById(R.id.textPremiumTitle) != null);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(main.getString(R.string.card_offline_dictionary_title),
                ((TextView) banner.findViewById(R.id.textPremiumTitle)).getText().toString());
    }

    @Test
    public void theSearchListPutsItsAdRowsAtTheirPositions() {
        MainActivity main = RunningApp.start().get();
        assertTrue(SearchListAdapter.headersEnabled);
        main.openDictionarySearch();
        RunningApp.idle();
        SearchListAdapter list = (SearchListAdapter) ((SearchResultsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.details_pane)).getAdapter();
        // Idles up to 100 times until the list has more than 31 rows, so the row at 31 exists.
        for (int i = 0; i < 100 && list.getCount() <= 31; i++)
            RunningApp.idle();
        assertEquals(2, list.getItemViewType(0)); // the heading row; the ad rows count after it
        List<Integer> adRows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemViewType(i) == 4)
                adRows.add(i);
        // Ad slots 4 and 30 are each shifted by one for the heading row.
        assertEquals(Arrays.asList(1 + 4, 1 + 30), adRows);
    }
}
