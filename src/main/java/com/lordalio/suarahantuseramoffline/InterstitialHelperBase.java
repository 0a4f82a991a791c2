/*
 * Subclasses supply setup, loading and showing with an Activity, a type code, and whether an ad is
 * loaded or enabled.
 */
package com.lordalio.suarahantuseramoffline;

import android.app.Activity;

/**
 * Base for interstitial ad helpers, one per ad network.
 */
public abstract class InterstitialHelperBase {
    protected abstract void initialize();

    protected abstract boolean show(Activity activity);

    protected abstract boolean load(Activity activity);

    protected abstract int getTypeCode();

    protected abstract boolean isLoaded();

    protected abstract boolean isEnabled();

    /**
     * Empty unless a subclass overrides it.
     */
    public String getNetworkName() {
        return "";
    }
}
