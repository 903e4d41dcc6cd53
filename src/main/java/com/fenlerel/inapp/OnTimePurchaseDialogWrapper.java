package com.fenlerel.inapp;

import com.fenlerel.buy.BuyBottomSheet;

/** The one-time purchase sheet as opened from a popup (MainActivity.showGoPremium). */
public class OnTimePurchaseDialogWrapper extends BuyBottomSheet {
}
