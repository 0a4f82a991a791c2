/*
 * Base for dashboard-style screens: subclasses decide whether the action bar is hidden and whether
 * a content ad is shown. When the bar stays visible, the activity finds its own position in
 * getActivityClassNames by comparing its class name with package-qualified entries. It adds a
 * share action to the options menu and passes other items to MenuActionHandler before the
 * superclass.
 */
package com.lordalio.suarahantuseramoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    /**
     * -1 means no match; set once in onCreate to this class's position in getActivityClassNames.
     */
    int activeIndex = -1;
    private ImageView backgroundImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.shouldHideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (this.activeIndex == -1) {
            final String[] activityClassNames = getActivityClassNames();
            final String curClassName = getClass().getName();
            // Entries are compared with the package name and a dot prepended, so they must be
            // class names relative to the package.
            final String prefix = getPackageName() + ".";
            for (int i = 0; i < activityClassNames.length; i++) {
                if (curClassName.equals(prefix + activityClassNames[i])) {
                    this.activeIndex = i;
                    break;
                }
            }
        }
        if (this.shouldShowAd()) {
            // The layout must contain contentAdLayout whenever shouldShowAd returns true.
            final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, adLayout);
        }
        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code after the XML menu and always shown as an action.
        final MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.backgroundImage != null) {
            // Drops the drawables so the image view no longer holds them once the activity is
            // gone.
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        }

        // Items other than share go to MenuActionHandler first; the superclass handles them only
        // when it returns false.
        return MenuActionHandler.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAd();

}
