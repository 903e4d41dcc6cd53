/*
 * Builds LoadListener callbacks that link a background load to UI feedback, but only when premium
 * access is granted or the dictionary's isNotLegacy check passes; otherwise both factories return
 * null and change nothing. startBusy disables a view and notifies an
 * ArticleFragment.ProgressListener, while startProgress swaps a view for a ProgressBar. The first
 * UI change happens on the calling thread, and every later callback posts its work through
 * Activity.runOnUiThread.
 */
package com.fenlerel.msdict;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.msdict.viewer.ArticleFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

public class LoadingHelper {

	public interface LoadListener {
		void onStart();
		void onFinish();
		void onCancel();
	}

	/**
	 * A null result means access was refused and the view and listener were left untouched.
	 */
	public static LoadListener startBusy(final Activity activity, final View v, final ArticleFragment.ProgressListener listener) {

		LoadListener ll = null;

		boolean legacyDict = DictionaryManager.getInstance(activity).isNotLegacy();

		// Computed before the legacy flag is tested, so refreshPremium runs on every call.
		boolean hasPremiumAccess = hasPremiumAccess(activity);
		if (hasPremiumAccess || legacyDict) {
			if (v != null)
				v.setEnabled(false);

			if (listener != null)
				listener.onLoadStarted();

			// onStart and onCancel re-enable the view and report finished, while onFinish only
			// reports finished.
			ll = new LoadListener() {

				public void onStart() {
					if (activity != null)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (v != null)
									v.setEnabled(true);

								if (listener != null)
									listener.onLoadFinished();
							}
						});
				}

				public void onFinish() {
					if (activity != null)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (listener != null)
									listener.onLoadFinished();
							}
						});
				}

				public void onCancel() {
					onStart();
				}
			};
		}

		return ll;
	}

	/**
	 * The view is hidden and the bar shown until the first callback; onStart restores the view at
	 * 0.3 alpha, onFinish and onCancel at full alpha, and each hides the bar.
	 */
	public static LoadListener startProgress(final Activity activity, final View v, final ProgressBar p) {

		LoadListener ll = null;
		boolean legacyDict = DictionaryManager.getInstance(activity).isNotLegacy();

		if (hasPremiumAccess(activity) || legacyDict) {
			if (v != null)
				v.setVisibility(View.INVISIBLE);

			if (p != null)
				p.setVisibility(View.VISIBLE);

			ll = new LoadListener() {

				public void onStart() {
					fadeTo(0.3f);
				}

				public void onFinish() {
					fadeTo(1f);
				}

				// View changes are posted to the UI thread, which Android requires for touching
				// views.
				private void fadeTo(final float alpha) {
					if (activity != null)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (v != null) {
									v.setVisibility(View.VISIBLE);
									v.setAlpha(alpha);
								}
								if (p != null)
									p.setVisibility(View.INVISIBLE);
							}
						});
				}

				public void onCancel() {
					onFinish();
				}
			};
		}

		return ll;
	}

	/**
	 * hasFullAccess is consulted only when refreshPremium returns false.
	 */
	private static boolean hasPremiumAccess(Context context) {
		return BillingFacade.refreshPremium(context) || MSDictApp.hasFullAccess(context);
	}
}
