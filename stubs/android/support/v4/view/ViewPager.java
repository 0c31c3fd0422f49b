// Working replacement for the support library's ViewPager, written from the app's use: setAdapter
// with the FragmentPagerAdapter makes one page per position, each holding its fragment's
// view; pages sit side by side and a horizontal swipe moves to the next or previous one.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ViewPager extends ViewGroup {
    private int current;
    private float startX, startY;
    private boolean dragging;
    private final int touchSlop;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Every page is built and filled here at once, while the support ViewPager keeps only the
     * current page and its neighbours alive.
     */
    public void setAdapter(FragmentPagerAdapter adapter) {
        removeAllViews();
        current = 0;
        scrollTo(0, 0);
        for (int i = 0; i < adapter.getCount(); i++) {
            FrameLayout page = new FrameLayout(getContext());
            page.setId(View.generateViewId());
            addView(page);
            adapter.instantiateItem(page, i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        scrollTo(current * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(ev.getX() - startX);
            dragging = dx > touchSlop && dx > Math.abs(ev.getY() - startY);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int width = getWidth();
        float dx = ev.getX() - startX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) (current * width - dx);
                scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * width)), 0);
                break;
            case MotionEvent.ACTION_UP:
                // The page changes only when the drag covered more than a quarter of the width,
                // and the scroll then jumps at once; the support ViewPager also weighs fling speed
                // and animates the settle.
                if (dx < -width / 4 && current < getChildCount() - 1) {
                    current++;
                } else if (dx > width / 4 && current > 0) {
                    current--;
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                scrollTo(current * width, 0);
                break;
        }
        return true;
    }
}
