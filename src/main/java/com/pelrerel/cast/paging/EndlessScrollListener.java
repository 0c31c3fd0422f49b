package com.pelrerel.cast.paging;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page when the last visible row comes within visibleThreshold rows of the end.
 * It asks once per list size: it asks again after the list grew, after a scroll back up, or after
 * resetState (a refresh).
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final int visibleThreshold = 5;
    private final RecyclerView.LayoutManager layoutManager;
    private int page = 0;
    private int askedAtCount = 0;
    private boolean loading = false;

    public EndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (loading && (count != askedAtCount || dy < 0)) {
            loading = false;
        }
        if (loading || count == 0 || dy < 0) {
            return;
        }
        if (lastVisiblePosition() + visibleThreshold >= count) {
            loading = true;
            askedAtCount = count;
            page++;
            onLoadMore(page);
        }
    }

    public void resetState() {
        page = 0;
        askedAtCount = 0;
        loading = false;
    }

    private int lastVisiblePosition() {
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int last = RecyclerView.NO_POSITION;
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return RecyclerView.NO_POSITION;
    }
}
