// Working replacement for the support library's LinearSmoothScroller, written from the app's use:
// MessageAdapter overrides getVerticalSnapPreference() (-1 puts the target row at the top) and
// passes it to the layout manager's startSmoothScroll after setTargetPosition.
package android.support.v7.widget;

import android.content.Context;

/**
 * The scroll jumps at once; the library animates it.
 */
public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public LinearSmoothScroller(Context context) {
    }

    protected int getVerticalSnapPreference() {
        return 0;
    }

    @Override
    int snap() {
        return getVerticalSnapPreference();
    }
}
