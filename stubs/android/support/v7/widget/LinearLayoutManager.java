// Working replacement for the support library's LinearLayoutManager, written from the app's calls:
// rows one under the other; setStackFromEnd(true) stacks them from the end (PopupChatLayout's chat list), so a
// short list sits at the bottom.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    boolean stackFromEnd;

    public LinearLayoutManager(Context context) {
    }

    public void setStackFromEnd(boolean stackFromEnd) {
        this.stackFromEnd = stackFromEnd;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findLastVisibleItemPosition() {
        for (int i = recyclerView == null ? -1 : recyclerView.holders.size() - 1; i >= 0; i--) {
            if (recyclerView.isVisible(recyclerView.holders.get(i).itemView)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    int place(ArrayList<RecyclerView.ViewHolder> holders, int width) {
        int y = 0;
        for (RecyclerView.ViewHolder holder : holders) {
            View child = holder.itemView;
            Rect m = measure(child, width);
            holder.left = m.left;
            holder.top = y + m.top;
            y += m.top + child.getMeasuredHeight() + m.bottom;
        }
        return y;
    }
}
