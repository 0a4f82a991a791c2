package com.lordalio.suarahantuseramoffline;

import android.app.Activity;
import android.view.MenuItem;

final class MenuActionHandler {
    private MenuActionHandler() {
    }

    /**
     * The up/home item finishes the activity. Returns false for items it does not know.
     */
    static boolean handleItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
