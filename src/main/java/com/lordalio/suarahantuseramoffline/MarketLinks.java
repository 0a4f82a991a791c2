package com.lordalio.suarahantuseramoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class MarketLinks {
    private MarketLinks() {
    }

    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The id= value of a store sublink such as "details?id=...", or "" when it has none.
     */
    static String getAmazonId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /**
     * The Samsung store URL for the sublink's id, or "" when it has none.
     */
    static String getSamsungId(Context context, String sublink) {
        String id = getAmazonId(sublink);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : "";
    }

    /**
     * Opens marketUrl, or webUrl when no activity handles marketUrl. The intents carry no
     * new-task flag, so callers pass an Activity.
     */
    static void openLink(Context context, String marketUrl, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
