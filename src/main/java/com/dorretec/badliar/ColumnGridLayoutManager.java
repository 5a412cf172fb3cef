/*
 * Adjusts a grid's column count on tablets so that columns keep roughly the width they would have
 * with the configured count across the full screen. Attaching to a window stores a weak reference
 * to the RecyclerView and recomputes the count. If the view has no width yet, a one-shot layout
 * listener retries after layout.
 */
package com.dorretec.badliar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Copy of the last value passed to setSpanCount, used as the starting point for each
     * recomputation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int currentSpanCount) {

        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return currentSpanCount;
        }

        // A zero width means the view is not laid out yet, so the search waits for the next global
        // layout.
        if (recyclerView.getWidth() == 0) {

            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return currentSpanCount;

        } else {

            final Context context = recyclerView.getContext();

            if (!ScreenUtils.isTablet(context)) {

                return currentSpanCount;

            }

            // Candidate counts run from the current count to eight above it. Larger counts only
            // narrow the columns.
            final int rangeStart = currentSpanCount, rangeEnd = rangeStart + 9;
            final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / currentSpanCount;
            final int containerWidth = recyclerView.getWidth();

            int result = currentSpanCount;
            int lastDeviation = Integer.MAX_VALUE;
            int bestDeviation = Integer.MAX_VALUE;

            for (int spanCount = rangeStart; spanCount < rangeEnd; ++spanCount) {

                // Example: screen 1200, current 3, so the target is 400. With a container of 2000,
                // counts 3, 4 and 5 give deviations 266, 100 and 0. Count 6 gives 67, which is
                // above the last deviation, so the loop stops and 5 is returned.
                final int deviation = Math.abs(containerWidth / spanCount - targetColumnWidth);

                if (deviation < bestDeviation) {

                    result = spanCount;
                    bestDeviation = deviation;

                } else if (deviation > lastDeviation) {

                    break;

                }

                lastDeviation = deviation;

            }

            return result;

        }

    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        void removeGlobalLayoutListener(RecyclerView recyclerView) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);

            } else {

                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

            }

        }

        @Override
        public final void onGlobalLayout() {

            // Removing itself first makes the listener run once per registration.
            removeGlobalLayoutListener(recyclerView);

            ColumnGridLayoutManager.this.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));

        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        // Only a weak reference is kept, so the manager does not hold the view alive.
        this.recyclerView = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);

        // After detaching, computeSpanCount returns its input unchanged.
        this.recyclerView = new WeakReference<>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        this.spanCount = spanCount;

    }

}
