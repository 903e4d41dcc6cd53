package com.fenlerel.msdict.viewer.download;

import android.content.Context;

import com.fenlerel.msdict.activation.BillingManager;

/**
 * The trial: the catalog's trial days (the trial-days rule, resolved by TrialDays for the install
 * day) less the days since the install day that BillingManager keeps.
 */
public class TrialManager {
    public interface TrialListener {
        void onTrialChanged();
    }

    private static TrialManager instance;
    private final Context context;

    private TrialManager(Context context) {
        this.context = context;
    }

    public static synchronized TrialManager getInstance(Context context) {
        // The application context is kept, so the singleton never holds on to an activity.
        if (instance == null)
            instance = new TrialManager(context.getApplicationContext());
        return instance;
    }

    /** Days of the trial left; 0 or less once they are spent. */
    public int getRemainingDays() {
        // init comes before getInstance. With 7 trial days and 3 days since install, 4 are left;
        // after 10 days, -3.
        BillingManager.init(context);
        return DictionaryManager.getInstance(context).getTrialDays()
                - BillingManager.getInstance().getDaysSinceInstall();
    }

    /** The trial a store trial product (sku) gives, of the given days, still has days left. */
    public boolean isTrialActive(String sku, int trialDays) {
        BillingManager.init(context);
        // Strictly above 0: with 7 trial days, day 7 since install already ends the trial.
        return trialDays - BillingManager.getInstance().getDaysSinceInstall() > 0;
    }

    /** The installed dictionary data's revision lies within the trial's revisions. */
    public boolean isWithinRevisions(int maxRevision, int minRevision) {
        int revision = DictionaryManager.getInstance(context).getRevision();
        // Both bounds are inclusive, and max comes first: (5, 3) accepts revisions 3, 4 and 5.
        return revision >= minRevision && revision <= maxRevision;
    }
}
