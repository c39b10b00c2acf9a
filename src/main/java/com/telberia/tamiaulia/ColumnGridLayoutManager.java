package com.telberia.tamiaulia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager doesn't keep a detached view alive. Its referent is null whenever not
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Must stay without an initializer. The super constructor calls setSpanCount, and an
     * initializer would run afterwards and reset the value.
     */
    protected int columnCount;

    /**
     * Pick a span count, from the given one up to eight more, whose column width comes closest
     * to the screen size divided by the given span count.
     */
    protected final int computeSpanCount(int spanCount) {
        int numColumns = spanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return numColumns;
        }
        /*
         * The width of the recyclerView is not available until layout has occurred,
         * so add a one-time layout listener that recomputes the span count then.
         */
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return numColumns;
        }
        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            int currentWidth = recyclerView.getWidth();
            int screenHeightInPxls = ScreenUtils.getScreenHeight(context);
            // Example: height 1440, width 2560, three columns asked. The desired width is 480.
            // Widths for 3, 4, 5 and 6 columns are 853, 640, 512 and 426, with diffs 373, 160, 32
            // and 54. The loop stops at 6 and picks 5.
            int desiredColumnWidth = screenHeightInPxls / numColumns;
            int numCellsTryingOut = 9;
            int lastDiff = Integer.MAX_VALUE;
            int minDiff = lastDiff;
            int bestNumColumns = numColumns;
            // Tries at most nine counts, from numColumns through numColumns + 8, so the result is
            // never below the input.
            for (int numColumnsTry = numColumns; numColumnsTry < numColumns + numCellsTryingOut; numColumnsTry++) {
                int diff = Math.abs(currentWidth / numColumnsTry - desiredColumnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestNumColumns = numColumnsTry;
                } else if ( diff > lastDiff) {
                    // Stops at the first diff that grows past the previous one.
                    break; // fairly safe assumption of monotonicity
                }
                lastDiff = diff;
            }
            numColumns = bestNumColumns;
        }
        return numColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the requested span count, which columnCount keeps: the computed count is
        // set through super, so recomputing on every attach gives the same count.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            view = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name before API 16, so the listener fires only
            // once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // now that the width is known, recompute the span count
            // Calls back into computeSpanCount, which now sees a nonzero width and adds no further
            // listener.
            int numColumns = computeSpanCount(columnCount);
            ColumnGridLayoutManager.super.setSpanCount(numColumns);
        }
    }
}
