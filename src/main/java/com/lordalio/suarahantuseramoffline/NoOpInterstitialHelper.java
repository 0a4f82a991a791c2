/*
 * Interstitial helper that does nothing: initialize is empty, show and load ignore the activity
 * and return false, isLoaded and isEnabled return false, and getTypeCode returns the default type
 * code. It does not override getNetworkName.
 */
package com.lordalio.suarahantuseramoffline;

import android.app.Activity;

/**
 * Dummy Interstitial Helper that does not do anything.
 */
public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final void initialize() {
        /* do nothing */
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
}
