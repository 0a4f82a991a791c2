/*
 * Opens a store page for a link fragment held in a string resource. It picks the URI form from
 * MarketLinks' device checks and passes MarketLinks.openLink an app-scheme URI and a web URL built
 * from the same fragment.
 */
package com.lordalio.suarahantuseramoffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1587141498_e37f6eda24 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1587141498_e37f6eda24_sublink);
        if (MarketLinks.isAmazonDevice()) {
            String amazonId = MarketLinks.getAmazonId(sublink);
            // An empty ID from getAmazonId shows a short toast instead of opening anything.
            if (amazonId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isSamsungDevice()) {
            String samsungUrl = MarketLinks.getSamsungId(context, sublink);
            // A null or empty result opens nothing and shows no message.
            if (samsungUrl != null && !samsungUrl.equals("")) {
                MarketLinks.openLink(context, samsungUrl, samsungUrl);
            }
        } else {
            String marketUrl = "market://" + sublink;
            String webUrl = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/";
            }

            webUrl = webUrl + sublink;
            MarketLinks.openLink(context, marketUrl, webUrl);
        }

    }
}
