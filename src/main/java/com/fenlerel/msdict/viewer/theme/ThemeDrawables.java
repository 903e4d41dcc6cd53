package com.fenlerel.msdict.viewer.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

import com.fenlerel.msdict.viewer.R;

/**
 * Drawables and text colours of the activity's current theme. The drawables take their colours
 * from the theme, so each is drawn in the colours of the theme it is loaded in.
 */
public class ThemeDrawables {

    private static Drawable get(Context context, int res) {
        // Loaded through this context, so the drawable's theme attributes resolve against its
        // theme.
        return context.getDrawable(res);
    }

    /** A background in the colour of the theme attribute that ripples when touched. */
    public static Drawable getRippleDrawable(Context context, int colorAttr) {
        // The highlight colour ripples over the attribute's colour; with no mask the ripple keeps
        // to the content.
        return new RippleDrawable(ColorStateList.valueOf(ThemeColors.resolve(context, R.attr.colorControlHighlight)),
                new ColorDrawable(ThemeColors.resolve(context, colorAttr)), null);
    }

    public static Drawable getLeftArrow(Context context) {
        return get(context, R.drawable.ic_arrow_left);
    }

    public static Drawable getRightArrow(Context context) {
        return get(context, R.drawable.ic_arrow_right);
    }

    public static Drawable getStarActive(Context context) {
        return get(context, R.drawable.ic_star_active);
    }

    public static Drawable getStarInactiveWotd(Context context) {
        return get(context, R.drawable.ic_star_inactive);
    }

    /** The icon of a drawer entry; the upgrade entry (104) stands out in the accent colour. */
    public static Drawable getDrawerIcon(Context context, int id) {
        // Any other id gets the plain item icon.
        return get(context, id == 104 ? R.drawable.ic_drawer_upgrade : R.drawable.ic_drawer_item);
    }

    public static Drawable getBuyButton(Context context) {
        return get(context, R.drawable.bg_button);
    }

    public static Drawable getPromoBuyButton(Context context) {
        return get(context, R.drawable.bg_button_promo);
    }

    public static Drawable getBuyTick(Context context) {
        return get(context, R.drawable.ic_tick);
    }

    public static Drawable getTrialCard(Context context) {
        return get(context, R.drawable.ic_card);
    }

    // The home screen's premium card: its button and icon for each offer.

    public static Drawable getAudioButtonBackground(Context context) {
        // The plain buy-button background, as for audio, offline and remove ads.
        return get(context, R.drawable.bg_button);
    }

    public static Drawable getAudioButtonDrawable(Context context) {
        return get(context, R.drawable.bg_button);
    }

    public static Drawable getOfflineButtonDrawable(Context context) {
        return get(context, R.drawable.bg_button);
    }

    public static Drawable getPremiumButtonDrawable(Context context) {
        // The promo background, the same as the promo buy button.
        return get(context, R.drawable.bg_button_promo);
    }

    public static Drawable getRemoveAdsButtonDrawable(Context context) {
        return get(context, R.drawable.bg_button);
    }

    public static Drawable getAudioIcon(Context context) {
        // The trial card icon, shared by audio, offline, remove ads and thesaurus.
        return get(context, R.drawable.ic_card);
    }

    public static Drawable getOfflineIcon(Context context) {
        return get(context, R.drawable.ic_card);
    }

    public static Drawable getPremiumIcon(Context context) {
        // The drawer's upgrade icon.
        return get(context, R.drawable.ic_drawer_upgrade);
    }

    public static Drawable getRemoveAdsIcon(Context context) {
        return get(context, R.drawable.ic_card);
    }

    public static Drawable getThesaurusIcon(Context context) {
        return get(context, R.drawable.ic_card);
    }

    // Text colours: on the theme's background, and on the buttons above.

    public static int getTextColor(Context context) {
        // The platform's primary text colour.
        return ThemeColors.resolve(context, android.R.attr.textColorPrimary);
    }

    public static int getSelectedTextColor(Context context) {
        // The accent colour, also used for the words text.
        return ThemeColors.resolve(context, R.attr.colorAccent);
    }

    public static int getWordsTextColor(Context context) {
        return ThemeColors.resolve(context, R.attr.colorAccent);
    }

    public static int getAudioTextColor(Context context) {
        // colorOnPrimary for text on the plain buttons.
        return ThemeColors.resolve(context, R.attr.colorOnPrimary);
    }

    public static int getAudioButtonTextColor(Context context) {
        return ThemeColors.resolve(context, R.attr.colorOnPrimary);
    }

    public static int getOfflineTextColor(Context context) {
        return ThemeColors.resolve(context, R.attr.colorOnPrimary);
    }

    public static int getPremiumTextColor(Context context) {
        // colorOnSecondary, unlike the other button texts.
        return ThemeColors.resolve(context, R.attr.colorOnSecondary);
    }

    public static int getRemoveAdsTextColor(Context context) {
        return ThemeColors.resolve(context, R.attr.colorOnPrimary);
    }
}
