package com.obteria.wesam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, on tablets, widens the column count to the current view width so
 * columns stay near the width they would have if the default count spanned the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Must have no initializer: the super constructor calls the overridden setSpanCount, and an
     * initializer would run after it and overwrite that value.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive; it is cleared
     * on detach, and computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);
    /** The count given to the constructor; every recompute starts from it. */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        viewRef = new WeakReference<>(view);

        int count = computeSpanCount(defaultSpanCount);

        setSpanCount(count);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        viewRef = new WeakReference<>(null);
    }

    /**
     * Example: screen width 1200 px with a default of 2 gives a target of 600 px. For an 1800 px
     * view, 2 columns give a diff of 300, 3 give 0 and 4 give 150, so the search stops at 4 and
     * returns 3. defaultSpanCount must be above 0.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView recyclerView = viewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        final int viewWidth = recyclerView.getWidth();
        // A width of 0 means the view has not been laid out yet, so the count is recomputed from a
        // one-shot layout listener.
        if (viewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (!DisplayUtils.isTablet(context)) {
            return defaultSpanCount;
        }

        int spanCountFinal = defaultSpanCount;
        final int desiredColumnWidth =
                DisplayUtils.getScreenWidth(context) / defaultSpanCount;

        int leastDiff = Integer.MAX_VALUE;
        int lastDiff = Integer.MAX_VALUE;
        // Tries at most nine counts, from the default to the default plus 8.
        for (int numColumns = defaultSpanCount; numColumns < defaultSpanCount + 9;
             numColumns++) {
            // Pick the column count whose width is closest to the desired width.
            int diff = Math.abs(viewWidth / numColumns - desiredColumnWidth);
            if (diff < leastDiff) {
                leastDiff = diff;
                spanCountFinal = numColumns;
            } else if (diff > lastDiff) {
                // The difference started growing again, so stop searching.
                break;
            }
            lastDiff = diff;
        }
        return spanCountFinal;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so each registration recomputes the span count
            // only once.
            // removeOnGlobalLayoutListener is only available from Jelly Bean on;
            // use the old method before that.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();

            // Uses the constructor value as the base, so a later recompute gives the same count for
            // the same width.
            final int count = computeSpanCount(defaultSpanCount);

            layoutManager.setSpanCount(count);
        }
    }
}
