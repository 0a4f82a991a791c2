package com.lordalio.suarahantuseramoffline;

import android.app.Activity;
import android.content.Intent;

final class ShareIntents {
    private ShareIntents() {
    }

    /**
     * A chooser over a plain-text share of the app's share text, which carries its store link.
     */
    static Intent createShareIntent(Activity activity) {
        String link = "http://play.google.com/store/apps/" + activity.getString(R.string.Googleplay_1587141498_e37f6eda24_sublink);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, link));
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
