/*
 * Tests the launcher screen, MainActivity: its dashboard list and entries, the store link and its
 * fallbacks, the share and home menu items, and the column count of ColumnGridLayoutManager.
 * Listed and Hidden are subclasses that each override one hook, to check how activeIndex and the
 * action bar follow those hooks. launch() idles the main looper after setup, so that the list has
 * laid out its child views before a test reads them.
 */
package com.lordalio.suarahantuseramoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.lordalio.suarahantuseramoffline";

    /**
     * Names this class as its second entry, so the test expects activeIndex to be 1, the position
     * of that name.
     */
    public static class Listed extends MainActivity {
        @Override
        protected String[] getActivityClassNames() {
            return new String[] {"Other", "DashboardTest$Listed"};
        }
    }

    public static class Hidden extends MainActivity {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }

    private static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static View entry(MainActivity a, int i) {
        // getChildAt returns only child views that are attached, so entries can be read only after
        // layout has run.
        return ((RecyclerView) a.findViewById(R.id.dashboard_list)).getChildAt(i);
    }

    private static Intent next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void launcherListsEntriesAndStartsPlayer() {
        MainActivity a = launch();
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.dashboard_list)).getAdapter().getItemCount());
        assertEquals(a.getString(R.string.Googleplay_1587141498_e37f6eda24_title), ((TextView) entry(a, 2)).getText());
        assertEquals(View.GONE, a.findViewById(R.id.contentAdLayout).getVisibility());
        // A plain MainActivity is expected to mark no dashboard entry as active.
        assertEquals(-1, a.activeIndex);
        entry(a, 1).performClick();
        assertEquals(a.getPackageName() + ".Audioplayer_1587141312_47aaf922ba", next(a).getComponent().getClassName());
    }

    @Test
    public void listedScreenIsActiveAndHiddenBarStaysHidden() {
        assertEquals(1, Robolectric.buildActivity(Listed.class).setup().get().activeIndex);
        assertFalse(Robolectric.buildActivity(Hidden.class).setup().get().getSupportActionBar().isShowing());
    }

    @Test
    public void storeEntryOpensMarketOrWebOrAmazon() {
        MainActivity a = launch();
        entry(a, 2).performClick();
        // Robolectric does not check activities by default, so the market link is started as it
        // is.
        assertEquals("market://details?id=com.lordalio.suarahantuseramoffline", next(a).getDataString());

        // Once activities are checked, an intent that nothing can handle fails to start; this
        // pushes the store entry to the web link, which is registered just below as the only one
        // that resolves.
        shadowOf(a.getApplication()).checkActivities(true);
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "browser";
        web.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), web);
        entry(a, 2).performClick();
        assertEquals(WEB, next(a).getDataString());

        shadowOf(a.getApplication()).checkActivities(false);
        // With checks off again and the manufacturer set to Amazon, the store entry is expected to
        // open the Amazon store link.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        entry(a, 2).performClick();
        assertEquals("amzn://apps/com.lordalio.suarahantuseramoffline", next(a).getDataString());

        Resources r = a.getResources();
        // Returns itself as the application context, so code that goes through the application
        // context still gets the resources overridden below.
        Context noId = new ContextWrapper(a) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the sublink string is replaced, with a developer-page value; with
                        // it, runIntent is expected to show the unable_to_open_market_link toast.
                        return id == R.string.Googleplay_1587141498_e37f6eda24_sublink ? "developer?pub=Someone" : super.getString(id);
                    }
                };
            }
        };
        new Googleplay_1587141498_e37f6eda24().runIntent(noId);
        assertEquals(a.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareItemStartsChooserAndHomeFinishes() {
        MainActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.share);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text is share_text formatted with the web store
        // link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_text, WEB), send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    private static int columnsForWideList() {
        MainActivity a = launch();
        ColumnGridLayoutManager lm = new ColumnGridLayoutManager(a, 3);
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(lm);
        // Four thirds of the screen width, so the list is wider than the display.
        int w = a.getResources().getDisplayMetrics().widthPixels * 4 / 3;
        ViewGroup content = a.findViewById(android.R.id.content);
        content.addView(list, new FrameLayout.LayoutParams(w, 100));
        shadowOf(getMainLooper()).idle();
        // Attached again, the count is computed again from the same base.
        content.removeView(list);
        content.addView(list);
        shadowOf(getMainLooper()).idle();
        return lm.getSpanCount();
    }

    /**
     * With the default qualifiers the count stays at 3; after setQualifiers gives a 720dp tablet
     * configuration, the next launch is expected to give 4 columns.
     */
    @Test
    public void columnsGrowOnlyOnTablets() {
        assertEquals(3, columnsForWideList());
        RuntimeEnvironment.setQualifiers("sw720dp-w1280dp-h800dp");
        assertEquals(4, columnsForWideList());
    }
}
