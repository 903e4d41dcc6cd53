/*
 * Picks which upsell card the card view shows and rotates it over time. showCard first decides
 * whether any card applies, then either shows the discount promotion or reads the last card and
 * its next-switch time from default shared preferences. Once that time has passed it advances to
 * the next eligible card in the settings order. It then displays the card through PremiumCardView
 * and stores both values back. Whether a card is eligible depends on what MSDictApp reports the
 * user already owns.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

public class PremiumCardManager
{
    private static final String CARD_OFFLINE = "offline";
    private static final String CARD_PREMIUM = "premium";
    private static final String CARD_ADS = "ads";
    private static final String CARD_AUDIO = "audio";
    private static final String CARD_TRIAL = "trial";
    private static final String CARD_THESAURUS = "theusaurus";
    /**
     * Default shared preferences keys for the card last shown and for the epoch-ms time after
     * which the next showCard rotates to a new card.
     */
    private static final String CARD_NEXT_KEY = "next-premium-card";
    private static final String CARD_TIME_KEY = "next-premium-card-time";
    /**
     * 10000 ms, so a card stays for at least 10 seconds and changes only on a showCard call made
     * after that.
     */
    private static final long CARD_TIME_INTERVAL = 10000L;

    /**
     * Card keys from settings split on "-". When the setting is empty this is null, and rotation
     * keeps returning the current card.
     */
    private String[] cardOrder;

    public PremiumCardManager()
    {
        loadCardOrder();
    }

    /**
     * Used when no card has been stored: offline for non-full versions, otherwise the first
     * eligible card after offline. Because Java evaluates the getString default eagerly, it runs
     * on every showCard call, even when a stored card exists.
     */
    private String defaultCardFor(Context context)
    {
        String result = CARD_OFFLINE;
        if (MSDictApp.isFullVersion(context))
            result = nextEligibleCard(context, result);
        return result;
    }

    // steps through the card order (at most five times) until a card applies, else falls back to premium
    private String nextEligibleCard(Context context, String current)
    {
        boolean found = false;
        if (!MSDictApp.isThesaurusCardOnly(context))
        {
            // Five steps cover an order of up to five cards. With a null order each step returns
            // current unchanged, so the same card is re-tested five times. Example: order
            // offline-ads-audio starting from offline, in an app that is not ad-free, reaches ads
            // on the first step, and ads qualifies.
            for (int i=0; i<5; ++i)
            {
                current = nextInCardOrder(current);
                switch (current)
                {
                case CARD_PREMIUM:
                    if (!MSDictApp.isFullVersion(context))
                        found = true;
                    break;
                case CARD_OFFLINE:
                    if (!MSDictApp.isFullVersion(context))
                        found = true;
                    break;
                case CARD_ADS:
                    if (!MSDictApp.isAdFree(context))
                        found = true;
                    break;
                case CARD_AUDIO:
                    if (MSDictApp.isAudioAvailable(context) && !MSDictApp.isAudioPurchased(context))
                        found = true;
                    break;
                case CARD_TRIAL:
                    if (DictionaryManager.getInstance(context).isNotLegacy())
                        found = true;
                    break;
                // Keys not listed here, including the thesaurus key, never qualify.
                default:
                    break;
                }
                if (found)
                    break;
            }
            if (!found)
                current = CARD_PREMIUM;
            return current;
        }
        else
        {
            // Thesaurus-only installs skip rotation entirely.
            return CARD_THESAURUS;
        }
    }

    /**
     * Same wrap-around step as the ad order: the entry after current, or the first entry when
     * current is last or not in the order.
     */
    private String nextInCardOrder(String current)
    {
        if (cardOrder == null || current == null)
            return current;
        int index = -1;
        for (int i=0; i<cardOrder.length; ++i)
        {
            if (current.equals(cardOrder[i]))
            {
                index = i;
                break;
            }
        }
        if (index < cardOrder.length-1) {
            current = cardOrder[index+1];
        } else {
            current = cardOrder[0];
        }
        return current;
    }

    /**
     * For thesaurus-only or full-version installs, the card is shown exactly when
     * BillingFacade.refreshPremium returns true. Otherwise it is shown only to users with neither
     * premium nor a subscription. refreshPremium is called on both paths.
     */
    private boolean shouldShowCard(Context context)
    {
        boolean hasPremium = MSDictApp.isPremium(context);
        boolean hasSubscription = MSDictApp.isSubscribed(context);
        boolean hasFullVersion = BillingFacade.refreshPremium(context);
        if (MSDictApp.isThesaurusCardOnly(context) || MSDictApp.isFullVersion(context))
            return hasFullVersion;
        return (!hasPremium && !hasSubscription);
    }

    /**
     * Public so callers can re-read the card order after settings change; an empty setting leaves
     * cardOrder null.
     */
    public void loadCardOrder()
    {
        String cards = AppSettings.getPremiumCards();
        cardOrder = null;
        if (!TextUtils.isEmpty(cards))
            cardOrder = cards.split("-");
    }

	public void showCard(Activity activity, PremiumCardView cardView)
	{
		showCard(activity, cardView, null);
	}
	
	/**
	 * Hides the view when no card applies. A discount promotion takes priority, reports "promo" to
	 * the listener and leaves the stored card and time untouched.
	 */
	public void showCard(Activity activity, PremiumCardView cardView, PromoListener listener)
	{
		if (shouldShowCard(activity))
		{
			cardView.show();
			boolean showDiscount = Notificator.shouldShowPromoNotification(activity);
			cardView.setDiscountVisibility(showDiscount ? View.VISIBLE : View.GONE);
			if (showDiscount)
			{
				cardView.showDiscountCard(activity);
				if (listener != null)
					listener.onPromoShown("promo");
			}
			else
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				// Falls back to defaultCardFor only when no card has been stored yet.
				String cardType = prefs.getString(CARD_NEXT_KEY, defaultCardFor(activity));
                // if showing the Thesaurus card
                if (MSDictApp.isThesaurusCardOnly(activity))
                    cardType = CARD_THESAURUS;
				long now = System.currentTimeMillis();
				// -1 marks that no switch time is stored. The first display then schedules the
				// next switch for 10 s later, so the first card is never rotated at once.
				long nextTime = prefs.getLong(CARD_TIME_KEY, -1);
				// if this is the first card to be displayed
				if (nextTime == -1)
					nextTime = now + CARD_TIME_INTERVAL;
				// if it's time to display the next card
				if (now > nextTime)
				{
					// Example: a stored time of 10000 and a call at 12000 rotate the card and
					// store about 22000 as the next switch.
					nextTime = System.currentTimeMillis() + CARD_TIME_INTERVAL;
					// Rotation starts after the stored card.
					cardType = nextEligibleCard(activity, cardType);
				}
                // A stored key with no case here leaves the view's previous content, yet it is
                // still reported and stored.
                switch (cardType)
                {
                    case CARD_PREMIUM:
                        cardView.showPremiumCard(activity);
                        break;
                    case CARD_AUDIO:
                        cardView.showAudioCard(activity);
                        break;
                    case CARD_OFFLINE:
                        cardView.showOfflineCard(activity);
                        break;
                    case CARD_ADS:
                        cardView.showRemoveAdsCard(activity);
                        break;
                    case CARD_TRIAL:
                        cardView.showTrialCard(activity);
                        break;
                    case CARD_THESAURUS:
                        cardView.showThesaurusCard(activity);
                        break;
                }
				if (listener != null)
					listener.onPromoShown(cardType);	
				// Both values are written on every non-discount display; apply writes them
				// asynchronously.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(CARD_NEXT_KEY, cardType);
				edit.putLong(CARD_TIME_KEY, nextTime);
				edit.apply();				
			}
		}
		else
		{
			cardView.hide();
		}
	}

	/**
	 * Called after each display with "promo" for the discount card or with the chosen card key.
	 */
	public interface PromoListener
	{
		void onPromoShown(String type);
	}
}
