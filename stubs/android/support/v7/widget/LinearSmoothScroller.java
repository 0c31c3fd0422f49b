// Working replacement for the support library's LinearSmoothScroller, written from the app's use:
// MessageAdapter overrides d() (the vertical snap: -1 puts the target row at the top) and passes
// it to the layout manager's a(scroller) after c(target).
package android.support.v7.widget;

import android.content.Context;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public LinearSmoothScroller(Context context) {
    }

    protected int d() {
        return 0;
    }

    @Override
    int snap() {
        return d();
    }
}
