package com.lordalio.suarahantuseramoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad glue. Ads are a service that is not rebuilt here: no ad SDK is
 * brought in, no content-ad network is enabled and the interstitial helper is the disabled one.
 */
final class AdManager {
    private static final InterstitialHelperBase interstitialHelper = new NoOpInterstitialHelper();

    private AdManager() {
    }

    /**
     * With no content-ad network enabled, the slot is left empty and hidden.
     */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Prepares the interstitial helper only when it reports itself enabled. Loading and showing
     * need an activity, which this call does not carry.
     */
    static void onActivityCreated() {
        if (interstitialHelper.isEnabled()) {
            interstitialHelper.initialize();
        }
    }
}
