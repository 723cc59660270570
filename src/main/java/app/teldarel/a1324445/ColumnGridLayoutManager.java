/*
 * A GridLayoutManager that picks a column count for its RecyclerView so each column's width comes
 * close to a reference width divided by the constructor's span count. On attach it keeps a weak
 * reference to the view and applies the fitted count. If the view has no width yet, a one-shot
 * global layout listener recomputes and applies the count after layout. Detaching clears the
 * reference, so later computations return the default count.
 */
package app.teldarel.a1324445;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Starts empty, so computeSpanCount returns its argument until the manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor; each fitted count is computed from it.
     */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Computes the span count.
     */
    protected final int computeSpanCount(int defaultCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultCount;
        }
        // A zero width means the view has not been laid out, so fitting is deferred to a listener;
        // each such call registers another listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdater(recyclerView));
            return defaultCount;
        }

        Context ctx = recyclerView.getContext();
        if (LayoutHelper.hasAdaptiveColumns(ctx)) {
            final int w = recyclerView.getWidth();
            // Example: reference 720 and default 2 give an ideal width of 360.
            final int idealColumnWidth = LayoutHelper.getReferenceWidth(ctx) / defaultCount;
            int smallestDelta = Integer.MAX_VALUE;

            // compute optimal span count for actual window width and using ideal column width
            int ncols = defaultCount;
            // Tries counts from defaultCount up to defaultCount + 8. With w = 1080 and ideal 360:
            // n = 2 gives delta 180, n = 3 gives 0, n = 4 gives 90, which is worse than the
            // previous delta, so the loop breaks and 3 is returned.
            for (
                    int i = 0, n = defaultCount, prevDelta = Integer.MAX_VALUE;
                    i < 9; // compute maximally 9 times
                    i++, n++
            ) {
                int colWidth = w / n;
                int delta = Math.abs(colWidth - idealColumnWidth);
                if (delta < smallestDelta) {
                    ncols = n;
                    smallestDelta = delta;
                } else {
                    if (delta > prevDelta) {
                        break; // actual delta exceeds previous delta -> smallestDelta is minimal delta for given window width
                    }
                }
                prevDelta = delta;
            }

            return ncols;

        } else {
            return defaultCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Unregisters first so the listener runs only once; below API 16 only the older method
            // name exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The cast requires the view's current layout manager to be a GridLayoutManager.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
