// Working replacement for the support library's RecyclerView, written from the app's calls: it
// creates and binds a view holder for every item of its adapter, its layout manager places the
// rows (a vertical list or a staggered grid), it scrolls by drag or scrollBy within its content and
// tells its scroll listeners (also with 0, 0 when a layout changes the visible rows, as the real
// one does), and notifyDataSetChanged / notifyItemChanged bind the rows again.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private int contentHeight;
    private int firstVisible = NO_POSITION, lastVisible = NO_POSITION;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A null layout manager fails here, while the support RecyclerView accepts null.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * A null adapter fails here, while the support RecyclerView accepts null and empties the list.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        adapter.recyclerView = this;
        holders.clear();
        removeAllViews();
        update(NO_POSITION);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    /** Binds the item at position again, or all items (creating holders as needed) for NO_POSITION. */
    @SuppressWarnings("unchecked")
    void update(final int position) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    update(position);
                }
            });
            return;
        }
        int count = adapter == null ? 0 : adapter.getItemCount();
        // A single changed row is bound again in place with no change animation, while the support
        // RecyclerView's default item animator fades the change.
        if (position >= 0 && position < holders.size() && position < count) {
            ViewHolder holder = holders.get(position);
            if (holder.recyclable && holder.viewType == adapter.getItemViewType(position)) {
                adapter.onBindViewHolder(holder, position);
                requestLayout();
                return;
            }
        }
        ArrayList<ViewHolder> old = new ArrayList<>(holders);
        holders.clear();
        removeAllViews();
        // Every item gets a bound holder and a child view at once, whatever is on screen, while
        // the support RecyclerView binds only the rows it shows and reuses the views of the
        // others.
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < old.size() ? old.get(i) : null;
            if (holder == null || !holder.recyclable || holder.viewType != type) {
                holder = adapter.onCreateViewHolder(this, type);
                holder.viewType = type;
            }
            holder.position = i;
            holders.add(holder);
            adapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
        for (ViewHolder holder : old) {
            if (!holders.contains(holder)) {
                holder.position = NO_POSITION;
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        place(width);
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    private void place(int width) {
        int inner = width - getPaddingLeft() - getPaddingRight();
        contentHeight = getPaddingTop() + getPaddingBottom()
                + (layoutManager == null ? 0 : layoutManager.place(holders, inner));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (r - l != getMeasuredWidth()) {
            place(r - l);
        }
        int shift = 0;
        if (layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).stackFromEnd) {
            shift = Math.max(0, (b - t) - contentHeight);
        }
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            int left = getPaddingLeft() + holder.left, top = getPaddingTop() + holder.top + shift;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        int max = Math.max(0, contentHeight - (b - t));
        if (getScrollY() > max) {
            scrollTo(0, max);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (visibleRangeChanged()) {
                    dispatchScrolled(0, 0);
                }
            }
        });
    }

    boolean isVisible(View child) {
        return getHeight() > 0 && child.getBottom() > getScrollY() && child.getTop() < getScrollY() + getHeight();
    }

    private boolean visibleRangeChanged() {
        int first = NO_POSITION, last = NO_POSITION;
        for (int i = 0; i < holders.size(); i++) {
            if (isVisible(holders.get(i).itemView)) {
                if (first == NO_POSITION) {
                    first = i;
                }
                last = i;
            }
        }
        boolean changed = first != firstVisible || last != lastVisible;
        firstVisible = first;
        lastVisible = last;
        return changed;
    }

    private void dispatchScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    /** Scrolls vertically within the content; the scroll listeners hear of it. */
    @Override
    public void scrollBy(int x, int y) {
        int max = Math.max(0, contentHeight - getHeight());
        scrollTo(0, Math.max(0, Math.min(max, getScrollY() + y)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        visibleRangeChanged();
        dispatchScrolled(l - oldl, t - oldt);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - lastY) > touchSlop) {
            lastY = ev.getY();
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The content moves only by the finger's travel, and nothing keeps scrolling after
        // release, while the support RecyclerView flings on from the finger's speed.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollBy(0, (int) (lastY - ev.getY()));
        } else if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            dragging = false;
        }
        lastY = ev.getY();
        return true;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return layoutManager != null ? layoutManager.generateLayoutParams(getContext(), attrs) : new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return layoutManager != null ? layoutManager.generateLayoutParams(p) : new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return generateLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.update(NO_POSITION);
            }
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null) {
                recyclerView.update(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;
        boolean recyclable = true;
        int left, top, span;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final void setIsRecyclable(boolean recyclable) {
            this.recyclable = recyclable;
        }
    }

    /** Places the rows; startSmoothScroll scrolls to the scroller's target row. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }

        public void startSmoothScroll(SmoothScroller scroller) {
            RecyclerView rv = recyclerView;
            if (rv == null || scroller.target < 0 || scroller.target >= rv.holders.size()) {
                return;
            }
            View row = rv.holders.get(scroller.target).itemView;
            int y = rv.getScrollY(), height = rv.getHeight(), to = y;
            int snap = scroller.snap();
            if (snap < 0 || (snap == 0 && row.getTop() < y)) {
                to = row.getTop();
            } else if (snap > 0 || row.getBottom() > y + height) {
                to = row.getBottom() - height;
            }
            // The scroll jumps to the target in one step, while the support smooth scroller
            // animates it over several frames.
            rv.scrollBy(0, to - y);
        }

        /** Measures and places the rows in the given width; returns the content height. */
        abstract int place(ArrayList<ViewHolder> holders, int width);

        /** The row's margins (left, top, right, bottom). */
        static Rect margins(View child) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (!(lp instanceof MarginLayoutParams)) {
                return new Rect();
            }
            MarginLayoutParams m = (MarginLayoutParams) lp;
            return new Rect(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }

        /** Measures a row to the given column width minus its margins; returns its margins. */
        static Rect measure(View child, int width) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            Rect m = margins(child);
            int w = Math.max(0, width - m.left - m.right);
            int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(w, lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
            return m;
        }

        public LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
            return new LayoutParams(c, attrs);
        }

        public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            return new LayoutParams(p);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** A scroll to a target row: setTargetPosition sets the target. */
    public abstract static class SmoothScroller {
        int target = NO_POSITION;

        public void setTargetPosition(int targetPosition) {
            target = targetPosition;
        }

        /** -1 puts the row at the top, 1 at the bottom, 0 only brings it into view. */
        int snap() {
            return 0;
        }
    }
}
