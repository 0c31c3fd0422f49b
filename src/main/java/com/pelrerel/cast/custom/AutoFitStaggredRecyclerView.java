package com.pelrerel.cast.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * List of the feed and video screens: a staggered grid whose column count follows its width, one
 * column per android:columnWidth (160dp when not set), at least one.
 */
public class AutoFitStaggredRecyclerView extends RecyclerView {

    private final StaggeredGridLayoutManager manager;
    private final int columnWidth;

    public AutoFitStaggredRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
        columnWidth = array.getDimensionPixelSize(0, (int) (160 * getResources().getDisplayMetrics().density));
        array.recycle();
        manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (width > 0 && columnWidth > 0) {
            manager.setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
