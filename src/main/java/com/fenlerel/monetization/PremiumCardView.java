/*
 * Wraps one premium card layout found inside a container and restyles it for each kind of upsell.
 * Every show*Card method sets the ripple background, icon, title, subtitle and button style, while
 * show and hide toggle visibility separately. PremiumCardManager decides which method to call and
 * controls the discount badge through setDiscountVisibility.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.misc.PromoText;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.TrialManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class PremiumCardView
{
    /**
     * Root of the card. The other views are looked up under it, so they depend on it being found.
     */
    private View cardView;
    private RelativeLayout insideContainer;
    private ImageView iconView;
    /**
     * Badge holding the discount percentage; only showDiscountCard fills it and only
     * setDiscountVisibility shows or hides it.
     */
    private TextView discountView;
    private TextView titleView;
    private TextView subtitleView;
    private Button goButton;
    
    /**
     * Fixed card height of 50 dp, converted to pixels once when the class is loaded.
     */
    public final static int CARD_HEIGHT = (int)DisplayUtils.dpToPx(50);

    public PremiumCardView(Context context, View container)
    {
        this(context, container, false);
    }
    
    /**
     * Unless keepMargins is true, the card's margins are zeroed; the layout params cast requires
     * the card to sit in a LinearLayout.
     */
    public PremiumCardView(Context context, View container, boolean keepMargins)
    {
        // find views
        cardView = container.findViewById(R.id.cardPremium);
        insideContainer = cardView.findViewById(R.id.relativeInsideContainer);
        iconView = cardView.findViewById(R.id.imagePremiumIcon);
        discountView = cardView.findViewById(R.id.imageDiscount);
        titleView = cardView.findViewById(R.id.textPremiumTitle);
        subtitleView = cardView.findViewById(R.id.textPremiumSubtitle);
        goButton = cardView.findViewById(R.id.buttonGo);
        
        if (cardView != null && !keepMargins)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cardView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            cardView.setLayoutParams(params);
        }
    }
    
    /**
     * Uses GONE so the hidden card takes no layout space.
     */
    public void hide()
    {
        if (cardView != null)
            cardView.setVisibility(View.GONE);
    }
    
    /**
     * Identity check that lets one click listener, registered on both views by setOnClickListener,
     * tell a card tap from a tap on any other view.
     */
    public boolean isCardOrButton(View view)
    {
        return (view == cardView || view == goButton);
    }
    
    /**
     * Height in pixels, e.g. CARD_HEIGHT.
     */
    public void setHeight(int height)
    {
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.height = height;
        cardView.setLayoutParams(params);
    }
    
    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setDiscountVisibility(int visibility)
    {
        discountView.setVisibility(visibility);
    }
    
    /**
     * The same listener handles taps on the card body and on its button; either view may be
     * missing.
     */
    public void setOnClickListener(View.OnClickListener listener)
    {
        if (cardView != null)
            cardView.setOnClickListener(listener);
        if (goButton != null)
            goButton.setOnClickListener(listener);
    }
    
	public void showAudioCard(Activity activity)
	{
		insideContainer.setBackground(ThemeDrawables.getRippleDrawable(activity, R.attr.color_home_audio_background));
        iconView.setImageDrawable(ThemeDrawables.getAudioIcon(activity));
        titleView.setText(activity.getString(R.string.card_audio_title));
        subtitleView.setText(activity.getString(R.string.card_audio_subtitle));
        goButton.setBackground(ThemeDrawables.getAudioButtonDrawable(activity));
        goButton.setTextColor(ThemeDrawables.getAudioTextColor(activity));
	}

	public void showPremiumCard(Activity activity)
	{
		insideContainer.setBackground(ThemeDrawables.getRippleDrawable(activity, R.attr.color_home_premium_background));
        iconView.setImageDrawable(ThemeDrawables.getPremiumIcon(activity));
        
        // The title depends on whether the dictionary uses the legacy cache; the subtitle is the
        // same in both cases.
        if (DictionaryManager.getInstance(activity).isLegacyCache())
        {
        	titleView.setText(activity.getString(R.string.card_go_premium_title));
        }
        else
        {
        	titleView.setText(activity.getString(R.string.label_banner_get_full));
        }
        
        subtitleView.setText(activity.getString(R.string.card_go_premium_subtitle));
        goButton.setBackground(ThemeDrawables.getPremiumButtonDrawable(activity));
        goButton.setTextColor(ThemeDrawables.getPremiumTextColor(activity));
	}

	public void showOfflineCard(Activity activity)
	{
		insideContainer.setBackground(ThemeDrawables.getRippleDrawable(activity, R.attr.color_home_offline_background));
        iconView.setImageDrawable(ThemeDrawables.getOfflineIcon(activity));
        titleView.setText(activity.getString(R.string.card_offline_dictionary_title));
        subtitleView.setText(activity.getString(R.string.card_offline_dictionary_subtitle));
        goButton.setBackground(ThemeDrawables.getOfflineButtonDrawable(activity));
        goButton.setTextColor(ThemeDrawables.getOfflineTextColor(activity));
	}

    public void showRemoveAdsCard(Activity activity)
    {
        insideContainer.setBackground(ThemeDrawables.getRippleDrawable(activity, R.attr.color_home_remove_ads_background));
        iconView.setImageDrawable(ThemeDrawables.getRemoveAdsIcon(activity));
        titleView.setText(activity.getString(R.string.card_remove_ads_title));
        subtitleView.setText(activity.getString(R.string.card_remove_ads_subtitle));
        goButton.setBackground(ThemeDrawables.getRemoveAdsButtonDrawable(activity));
        goButton.setTextColor(ThemeDrawables.getRemoveAdsTextColor(activity));
    }

    public void showThesaurusCard(Activity activity)
    {
        // Reuses the offline background attribute, offline button drawable and offline text
        // colour, with its own icon and strings.
        insideContainer.setBackground(ThemeDrawables.getRippleDrawable(activity, R.attr.color_home_offline_background));
        iconView.setImageDrawable(ThemeDrawables.getThesaurusIcon(activity));
        titleView.setText(activity.getString(R.string.card_get_thesaurus_title));
        subtitleView.setText(activity.getString(R.string.card_get_thesaurus_subtitle));
        goButton.setBackground(ThemeDrawables.getOfflineButtonDrawable(activity));
        goButton.setTextColor(ThemeDrawables.getOfflineTextColor(activity));
    }

    public void showTrialCard(Activity activity)
    {
        // Reuses the audio background attribute, but takes its button from
        // getAudioButtonBackground and getAudioButtonTextColor.
        insideContainer.setBackground(ThemeDrawables.getRippleDrawable(activity, R.attr.color_home_audio_background));
        iconView.setImageDrawable(ThemeDrawables.getTrialCard(activity));
        titleView.setText(activity.getString(R.string.card_trial_title));
        int days = TrialManager.getInstance(activity).getRemainingDays();
        // With more than zero days left, the count goes into the trial subtitle; e.g. 3 days
        // passes 3 to String.format with that resource. Zero or fewer shows the no-trial label
        // instead.
        String subtitle = days > 0 ?
                String.format(activity.getString(R.string.card_trial_subtitle), days) :
                activity.getString(R.string.label_about_no_trial);
        subtitleView.setText(subtitle);
        goButton.setBackground(ThemeDrawables.getAudioButtonBackground(activity));
        goButton.setTextColor(ThemeDrawables.getAudioButtonTextColor(activity));
    }

	/**
	 * Same background, icon, title logic and button as the premium card, with the subtitle and
	 * badge built from the discount percent.
	 */
	public void showDiscountCard(Activity activity)
	{
		insideContainer.setBackground(ThemeDrawables.getRippleDrawable(activity, R.attr.color_home_premium_background));
        iconView.setImageDrawable(ThemeDrawables.getPremiumIcon(activity));
        
        if (DictionaryManager.getInstance(activity).isLegacyCache())
        {
        	titleView.setText(activity.getString(R.string.card_go_premium_title));
        }
        else
        {
        	titleView.setText(activity.getString(R.string.label_banner_get_full));
        }
        
        String discount = PromoText.getDiscountPercent(activity);
        // Example: a percent of "30" yields the subtitle "30" followed by the discount resource
        // text, and the badge "30%".
        String subtitleText = discount + activity.getString(R.string.card_go_premium_discount_subtitle);
        subtitleView.setText(subtitleText);
        discountView.setText(discount + "%");
        goButton.setBackground(ThemeDrawables.getPremiumButtonDrawable(activity));
        goButton.setTextColor(ThemeDrawables.getPremiumTextColor(activity));
	}

	public void show()
	{
		// Only makes the card visible; the content comes from whichever show*Card method was
		// called.
		if (cardView != null)
			cardView.setVisibility(View.VISIBLE);
	}
}
