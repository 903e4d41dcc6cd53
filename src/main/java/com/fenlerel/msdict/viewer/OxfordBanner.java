/*
 * Wires up a banner of two tappable boxes inside a given parent view. The constructor looks up the
 * views and records itself in the static BannerState.current. It then sets visibility and
 * backgrounds, and attaches click handlers. One handler opens a web page when a browser is
 * available and otherwise shows a toast; the other forwards to the BannerListener.
 * updateVisibility can be called again later to reflect changed settings.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class OxfordBanner {
    public interface BannerListener {
        void onMoreDictionariesClicked();
    }

    private BannerListener listener;

    private View oxfordBanner;
    private View oxfordSiteBox;
    private View moreDictsBox;
    private View parentView;


    public OxfordBanner(BannerListener bannerListener, View parentV) {
        this.listener = bannerListener;
        this.parentView = parentV;

        oxfordBanner = parentView.findViewById(R.id.oxford_banner);
        oxfordSiteBox = parentView.findViewById(R.id.oxford_site_box);
        moreDictsBox = parentView.findViewById(R.id.more_dicts_box);
        // Set before updateVisibility, which shows the banner only while this field is non-null.
        BannerState.current = this;

        // Initially updates the visibility (i.e. of more dictionaries button)
        updateVisibility();

        // Sets up on-click listeners
        setupClickListeners();
    }

    public BannerListener getListener() {
        return listener;
    }

    private void setupClickListeners() {
        if (oxfordSiteBox != null) {
            oxfordSiteBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v == null || v.getContext() == null)
                        return;

                    // Checks for a browser first, so the view intent is started only when one is
                    // available. The analytics event is logged only on that path.
                    if (NetworkUtils.isBrowserAvailable(v.getContext())) {
                        parentView.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://www.oxforddictionaries.com")));
                        PromoTracker.logAnalyticsEvent(parentView.getContext(),
                                "Oxford_Banner_Oxford_Dictionaries");
                    } else {
                        Toast toast = Toast.makeText(v.getContext(),
                                R.string.no_browser_installed,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        }

        if (moreDictsBox != null) {
            moreDictsBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener may be null, and the analytics event is logged either way.
                    if (listener != null) {
                        listener.onMoreDictionariesClicked();
                    }
                    PromoTracker.logAnalyticsEvent(parentView.getContext(),
                            "Oxford_Banner_More_Dictionaries");
                }
            });
        }
    }

    public void updateVisibility() {
        // Runs only when the banner view exists. The parent view's context is cast to Activity for
        // the themed ripple backgrounds, so it must be an Activity.
        if (oxfordBanner != null) {
            oxfordSiteBox.setBackground(ThemeDrawables
                    .getRippleDrawable((Activity) parentView
                            .getContext(), R.attr.colorPrimary));

            // The more-dictionaries box is shown only while AppSettings reports lookup as enabled.
            if (AppSettings.isLookupEnabled()) {
                moreDictsBox.setBackground(ThemeDrawables
                        .getRippleDrawable((Activity) parentView
                                .getContext(), R.attr.colorSecondary));
                moreDictsBox.setVisibility(View.VISIBLE);
            } else {
                moreDictsBox.setVisibility(View.GONE);
            }

            // The whole banner is shown only when MSDictApp.isOxford is true and a banner is
            // registered.
            if (MSDictApp.isOxford(parentView.getContext())
                    && BannerState.current != null) {
                oxfordBanner.setVisibility(View.VISIBLE);
            } else {
                oxfordBanner.setVisibility(View.GONE);
            }
        }
    }
}
