/*
 * Interstitial helper that never shows an ad: initialize does nothing, show and load ignore the
 * activity and return false, isLoaded and isEnabled return false, and getTypeCode returns the
 * default type code. Only getNetworkName returns real data, the name "appbrain".
 */
package com.lordalio.suarahantuseramoffline;

import android.app.Activity;

/**
 * Interstitial helper for AppBrain; all operations are no-ops.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final void initialize() {
    }

    @Override
    protected final boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean load(final Activity activity) {
        return false;
    }

    @Override
    protected final int getTypeCode() {
        return AdConstants.DEFAULT_TYPE_CODE;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    public final String getNetworkName() {
        return "appbrain";
    }
}
