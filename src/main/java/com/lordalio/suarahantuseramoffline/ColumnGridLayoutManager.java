/*
 * Grid layout manager that, on tablets, swaps the span count it is given for one that keeps column
 * width close to what that count would give across the full screen width. The requested count is
 * kept in columns by setSpanCount; each recompute starts from it and applies its result through
 * the superclass so the base stays put. The recycler view is held weakly between attach and
 * detach, and if it has no width yet a one-shot global layout listener repeats the computation
 * after layout.
 */
package com.lordalio.suarahantuseramoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;
    /**
     * Weak and reset to null on detach, so the manager never holds the view beyond its attachment.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns spanCount unchanged with no attached view or on a non-tablet; spanCount must be
     * above 0 since it divides. Otherwise it tries counts upward from spanCount, keeps the one
     * whose column width in the view is closest to screen width / spanCount, and stops once the
     * difference grows. Example: screen 1200, spanCount 2, target 600; view width 1800 gives 900
     * (diff 300), 600 (diff 0), then 450 (diff 150, larger), so it stops and returns 3.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView r = this.recyclerView.get();
        if (r == null) {
            return spanCount;
        }
        final int rWidth = r.getWidth();
        // Width 0 means the view is not laid out yet; the listener redoes this after layout.
        if (rWidth == 0) {
            r.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(r));
            return spanCount;
        }
        final Context context = r.getContext();
        if (ScreenUtils.isTablet(context)) {
            final int screenWidthPx = ScreenUtils.getScreenWidth(context);
            int columnWidthPx = screenWidthPx / spanCount;
            int bestDiff = Integer.MAX_VALUE;
            final int MAX_COLUMNS = 10;/* try nine span counts, starting at the given one */
            int cols = spanCount;
            int lastDiff = Integer.MAX_VALUE;
            for (int i = 0; i < MAX_COLUMNS - 1; i++) {
                final int c = spanCount + i;
                final int diff = Math.abs(rWidth / c - columnWidthPx);
                if (diff < bestDiff) {
                    cols = c;
                    bestDiff = diff;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return cols;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(this.columns));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // This is recorded as the base count that later recomputes start from. They set their
        // result through super, so the base is kept.
        this.columns = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout() {
            // Removes itself first so each registration runs once; below Jelly Bean only the older
            // method name exists.
            final View v = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.columns));
        }
    }
}
