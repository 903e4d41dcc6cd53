/*
 * Base fragment that keeps a banner ad and a native ad in step with one visibility flag,
 * showBanner. The flag survives recreation through the saved state bundle and defaults to true.
 * Each resume, trial change or outside updateAds call goes through updateAds. That method loads
 * the banner when visible or the native ad when not, hides the native ad when ads are disabled,
 * and then rebuilds the activity's options menu.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.viewer.download.TrialManager;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

public abstract class AdBannerFragment extends Fragment implements MSDictApp.Action, TrialManager.TrialListener, BannerAwareFragment {

	protected SmartAdBanner banner;
	protected SmartNativeAd nativeAd;
	private boolean showBanner;
	private SmartNativeAd.SmartNativeAdListener adListener;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null) {
			showBanner = true;
		} else {
			// A restored bundle without the key falls back to showing the banner, the same as a
			// fresh start.
			if (savedInstanceState.containsKey("KEY_SHOW_BANNER")) {
				showBanner = savedInstanceState.getBoolean("KEY_SHOW_BANNER");
			} else {
				showBanner = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the remembered flag, so ads load again each time the fragment comes back to
		// the foreground.
		setBannerVisible(showBanner);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("KEY_SHOW_BANNER", showBanner);
	}

	@Override
	public void onDestroy() {
		// Either ad object may never have been set, so both are checked before release.
		if(banner != null) {
			banner.destroy();
		}
		if(nativeAd != null) {
			nativeAd.destroyAds();
		}
		super.onDestroy();
	}

	protected boolean isMultiPane() {
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	protected void setNativeAd(SmartNativeAd nativeAd) {
		this.nativeAd = nativeAd;
		// Reapplies the stored listener, so a listener registered before the native ad existed
		// still reaches it.
		this.setAdListener(this.adListener);
	}

	public void setAdListener(SmartNativeAd.SmartNativeAdListener listener) {
		this.adListener = listener;
		if(nativeAd != null) {
			nativeAd.setSmartNativeAdListener(listener);
		}
	}

	protected void refreshMainActivity() {
		((MainActivity) getActivity()).setActionBarOverlay(false);
		((MainActivity) getActivity()).refreshActionBar();
		((MainActivity) getActivity()).refreshOptionsMenu();
	}

	@Override
	public void perform() {

	}

	public void setBannerVisible(boolean visible) {
		updateAds(visible, true);
	}

	@Override
	public void updateAds(boolean visible, boolean adsEnabled) {
		this.showBanner = visible;

		// For ArticleFragment instances nothing is loaded here; only the hide step below and the
		// menu refresh still run.
		if(!(this instanceof ArticleFragment)) {

			if (banner != null) {
				if(visible) {
					banner.loadAds(this.getActivity());
				}
			}

			// The native ad loads in the opposite case to the banner, when the banner is not
			// visible.
			if (nativeAd != null) {
				if(!visible) {
					nativeAd.loadAds(this.getActivity());
				}
			}
		}

		// Without adsEnabled the native ad is hidden even if it was just loaded above.
		if(!adsEnabled) {
			if (nativeAd != null) {
				nativeAd.hideAds();
			}
		}
		onAdsRefreshed();
	}

	/** Called once the screen's ads are updated; the options menu (its no-ads item) is rebuilt. */
	public void onAdsRefreshed() {
		if (isAdded())
			getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onTrialChanged() {
		setBannerVisible(showBanner);
	}
}
