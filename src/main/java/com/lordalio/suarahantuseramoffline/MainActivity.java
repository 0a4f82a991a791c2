/*
 * Supplies DashboardActivity with its entries and what a click on each does: titles line up by
 * position with the screen class names, and any position past them runs the store link, with the
 * action bar kept and an ad shown.
 */
package com.lordalio.suarahantuseramoffline;

import android.content.Intent;

/**
 * The launcher: lists the two audio player screens and the store link.
 */
public class MainActivity extends DashboardActivity {
    private static final String[] ACTIVITY_CLASS_NAMES = {
            "Audioplayer_1587141078_50a75e6267", "Audioplayer_1587141312_47aaf922ba"};

    @Override
    protected String[] getActivityClassNames() {
        return ACTIVITY_CLASS_NAMES;
    }

    /**
     * The player screens in the order of getActivityClassNames, then the store link.
     */
    @Override
    protected String[] getEntryTitles() {
        return new String[] {
                getString(R.string.Audioplayer_1587141078_50a75e6267_title),
                getString(R.string.Audioplayer_1587141312_47aaf922ba_title),
                getString(R.string.Googleplay_1587141498_e37f6eda24_title)};
    }

    @Override
    protected void onEntryClick(int position) {
        // With two class names, positions 0 and 1 open a player screen, and position 2, the third
        // title, falls through to the store link.
        if (position < ACTIVITY_CLASS_NAMES.length) {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + ACTIVITY_CLASS_NAMES[position]));
        } else {
            new Googleplay_1587141498_e37f6eda24().runIntent(this);
        }
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAd() {
        return true;
    }
}
