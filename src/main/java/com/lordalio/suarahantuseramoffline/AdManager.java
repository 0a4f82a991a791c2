package com.lordalio.suarahantuseramoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad glue. Ads are a service that is not rebuilt here: no ad SDK is
 * brought in, no content-ad network is enabled and both interstitial helpers are disabled.
 */
final class AdManager {
    private static final InterstitialHelperBase appBrainHelper = new AppBrainInterstitialHelper();
    /** The AppBrain helper when it reports itself enabled, else the one that does nothing. */
    private static final InterstitialHelperBase interstitialHelper =
            appBrainHelper.isEnabled() ? appBrainHelper : new NoOpInterstitialHelper();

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
