package com.fenlerel.msdict.misc;

import android.content.Context;
import android.util.Log;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;

public class PromoText {
	

	public static final String TAG = "com.fenlerel.msdict.e.g";

	
	/**
	 * Returns the percent of discount, the short or the long promo one
	 * depending on the notificator
	 * 
	 * @param ctx	the context
	 * @return the percent of discount
	 */
	public static String getDiscountPercent(Context ctx) {
		// The short (bulk) discount applies on the bulk promo day, the long (personal) one otherwise.
		if (Notificator.shouldShowBuyPromo(ctx, BillingManager.getCurrentDayIndex())) {
			return AppSettings.getBulkNotificationDiscount();
		}
		
		return AppSettings.getPersonaNotificationDiscount();
	}
	
	
	/**
	 * Returns the discount text, or an empty string if the promo is not enabled
	 * @param ctx 	the application context
	 * @param postfix	whether the text ends with " now!" instead of "!"
	 * @return formatted discount as follows : 
	 * GET 15% off!
	 */
	public static String formatDiscountText(Context ctx, boolean postfix) {
		String s = "";
		if (Notificator.shouldShowPromoNotification(ctx)) {
			try {
			   // An exception from reading the discount is caught below, so the method then
			   // returns "" rather than a half-built text.
			   s = "GET " + getDiscountPercent(ctx) + "% off";
			   if(postfix) {
				   s+= " now!";
			   }else
				   s+="!";
			}catch (Exception e) {
				Log.e(TAG, "Cannot parse discount.");
			}
		}
		

		// Empty when the promo is disabled or the discount could not be read; callers must handle
		// "".
		return s;
	}

	/**
	 * Returns the short promo code
	 * @param ctx	the application context
	 * @return the promo code for the short promo discount
	 */
	public static String getShortPromoText(Context ctx) {
		return buildPromoCode(ctx, AppSettings.getBulkNotificationDiscount());
	}


	/**
	 * Returns the long promo code
	 * @param ctx	the application context
	 * @return the promo code for the long promo discount
	 */
	public static String getLongPromoText(Context ctx) {
		return buildPromoCode(ctx, AppSettings.getPersonaNotificationDiscount());
	}


	/**
	 * Builds the full promo code from the package name and the given value
	 * @param ctx	the application context
	 * @param value	the value appended at the end of the code
	 * @return the promo code
	 */
	private static String buildPromoCode(Context ctx, String value) {
		// Every occurrence of the prefix is removed, not only a leading one.
		String pack = ctx.getPackageName().replace(ctx.getString(R.string.app_package_prefix), "");

		String inAppPrefix = ctx.getString(R.string.in_app_prefix);
		String inAppSuffixPromo = ctx.getString(R.string.in_app_suffix_promo);		
		
		// Some packages use a shortened name in their promo codes
		if(pack.startsWith("examplepublisher")) {
			pack = pack.replace("examplepublisher", "exp");
		}
		
		// These packages get no promo suffix: prefix + package + value.
		if(pack.startsWith("samplepublisher")) {
			return inAppPrefix + pack + value;
		}
		
		// The value goes last, after the promo suffix, so the short and long codes differ only in
		// their final part.
		return inAppPrefix + pack + inAppSuffixPromo + value;
	}
	
}
