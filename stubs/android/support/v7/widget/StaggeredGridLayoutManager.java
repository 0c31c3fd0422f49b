// Working replacement for the support library's StaggeredGridLayoutManager, written from the
// app's calls: vertical columns, each row goes into the shortest column, a row whose LayoutParams
// say full span goes under all columns across the whole width.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lays out child views in vertical columns: each item goes into the column whose bottom is highest
 * on screen, and a full-span item goes below all columns across the whole width.
 */
public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    private int spanCount;

    /**
     * The orientation argument is ignored in this stub, so layout is always vertical. The support
     * library also lays out horizontally.
     */
    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        this.spanCount = Math.max(1, spanCount);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = Math.max(1, spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    /** The last visible position in each column (NO_POSITION for a column with none). */
    public int[] findLastVisibleItemPositions(int[] into) {
        // This stub replaces an array shorter than the span count with a new one. The support
        // library throws IllegalArgumentException instead.
        if (into == null || into.length < spanCount) {
            into = new int[spanCount];
        }
        Arrays.fill(into, RecyclerView.NO_POSITION);
        for (int i = 0; recyclerView != null && i < recyclerView.holders.size(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.holders.get(i);
            if (!recyclerView.isVisible(holder.itemView)) {
                continue;
            }
            if (holder.span < 0) {
                Arrays.fill(into, 0, spanCount, i);
            } else if (holder.span < spanCount) {
                into[holder.span] = i;
            }
        }
        return into;
    }

    @Override
    int place(ArrayList<RecyclerView.ViewHolder> holders, int width) {
        int[] bottoms = new int[spanCount];
        int columnWidth = width / spanCount;
        for (RecyclerView.ViewHolder holder : holders) {
            View child = holder.itemView;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            boolean full = lp instanceof LayoutParams && ((LayoutParams) lp).fullSpan;
            int column = 0, top = 0;
            if (full) {
                for (int b : bottoms) {
                    top = Math.max(top, b);
                }
            } else {
                for (int c = 1; c < spanCount; c++) {
                    if (bottoms[c] < bottoms[column]) {
                        column = c;
                    }
                }
                top = bottoms[column];
            }
            Rect m = measure(child, full ? width : columnWidth);
            holder.span = full ? -1 : column;
            holder.left = (full ? 0 : column * columnWidth) + m.left;
            holder.top = top + m.top;
            int bottom = top + m.top + child.getMeasuredHeight() + m.bottom;
            if (full) {
                Arrays.fill(bottoms, bottom);
            } else {
                bottoms[column] = bottom;
            }
        }
        int height = 0;
        for (int b : bottoms) {
            height = Math.max(height, b);
        }
        return height;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        boolean fullSpan;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setFullSpan(boolean fullSpan) {
            this.fullSpan = fullSpan;
        }
    }
}
