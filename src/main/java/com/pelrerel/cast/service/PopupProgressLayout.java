/*
 * Floating overlay view that the window manager hosts directly: construction adds it as a
 * non-focusable overlay docked bottom-start, full width and one pip-height tall. Touches go
 * through onTouch, which feeds the optional pinch detector and the optional external gesture
 * detector before handling drags. A drag rewrites layoutParams.x/y, and keepInBounds clamps them
 * against the cached screen size. Pinches go through onScale and onScaleEnd into resizeWindow,
 * which keeps the size between a half-pip minimum and the screen while keeping the aspect ratio,
 * then clamps the position. Every change to layoutParams is pushed to the window with
 * updateViewLayout.
 */
package com.pelrerel.cast.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.paging.SdkLevel;

public class PopupProgressLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener, OnTouchListener {


    private WindowManager windowManager;
    private ScaleGestureDetector scaleDetector;
    /**
     * Starts as the configured pip width; onScale overwrites it with each scaled size, which
     * onScaleEnd then reapplies.
     */
    private int pipWidth;
    private int pipHeight;
    private GestureDetectorCompat gestureHelper;
    private int screenWidth;
    private int screenHeight;
    /**
     * Minimum window size, computed once in init from the initial dimension, so later changes to
     * pipWidth do not move it.
     */
    private int halfPipWidth;
    private int halfPipHeight;
    /**
     * Read back from the view after addView in init; stays null until then.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Window position and raw touch point captured at ACTION_DOWN; every move is measured from
     * this snapshot rather than from the previous event.
     */
    private int dragStartX;
    private int dragStartY;
    private float touchStartX;
    private float touchStartY;
    /**
     * Reset to 1 after each step, so it only holds one callback's factor, relative to the current
     * view size.
     */
    private double scale = 1;

    public PopupProgressLayout(Context context) {
        super(context);
        init(context);
    }

    public PopupProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupProgressLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs from init and again at each ACTION_DOWN, so a rotation between drags updates the bounds
     * used by keepInBounds and resizeWindow.
     */
    private void updateScreenSize() {
        if (SdkLevel.isHoneycombMr2) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }
    }

    /**
     * Order matters: the params must be built before addView, and getLayoutParams only returns the
     * window params once addView has run.
     */
    private void init(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        pipWidth = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_pip_width);
        pipHeight = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_pip_heigth);
        halfPipWidth = pipWidth / 2;
        halfPipHeight = pipHeight / 2;
        WindowManager.LayoutParams params;
        // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows; older levels
        // use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input to the windows behind.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pipHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
        } else {
            params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pipHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
        }
        // With BOTTOM gravity, layoutParams.y counts upward from the bottom edge, which is why the
        // drag code subtracts vertical movement.
        params.gravity = Gravity.BOTTOM | Gravity.START;
        // Below Honeycomb scaleDetector stays null, and onTouch skips pinch handling.
        if (SdkLevel.isHoneycomb) {
            scaleDetector = new ScaleGestureDetector(context, this);
        }
        setOnTouchListener(this);
        windowManager.addView(this, params);
        layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        updateScreenSize();
    }


    /**
     * Negative coordinates go to 0 first, then a far edge past the screen pulls the window back.
     * Example: screenWidth 1080, width 400, x 900 gives x = 680. Callers pass sizes no wider than
     * the screen: resizeWindow caps them, and a drag passes screenWidth for MATCH_PARENT, which
     * gives x = 0.
     */
    private void keepInBounds(int wantedWidth, int wantedHeight) {
        layoutParams.x = Math.max(layoutParams.x, 0);
        layoutParams.y = Math.max(layoutParams.y, 0);
        if (layoutParams.x + wantedWidth > screenWidth) {
            layoutParams.x = screenWidth - wantedWidth;
        }
        if (layoutParams.y + wantedHeight > screenHeight) {
            layoutParams.y = screenHeight - wantedHeight;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void resizeWindow(int wantedWidth, int wantedHeight) {
        // The screen is raised to at least the half-pip minimum, so the fit steps below can never
        // shrink a dimension under it.
        if (halfPipWidth > screenWidth) {
            screenWidth = halfPipWidth;
        }
        if (halfPipHeight > screenHeight) {
            screenHeight = halfPipHeight;
        }
        if (halfPipWidth > wantedWidth) {
            wantedWidth = halfPipWidth;
        }
        if (halfPipHeight > wantedHeight) {
            wantedHeight = halfPipHeight;
        }
        // Each fit step scales the other side with integer math to keep the aspect ratio. Example:
        // screen 1080x1920, wanted 1600x900 gives height 900*1080/1600 = 607 and width 1080.
        if (wantedWidth > screenWidth) {
            wantedHeight = wantedHeight * screenWidth / wantedWidth;
            wantedWidth = screenWidth;
        }
        if (wantedHeight > screenHeight) {
            wantedWidth = wantedWidth * screenHeight / wantedHeight;
            wantedHeight = screenHeight;
        }
        keepInBounds(wantedWidth, wantedHeight);
        layoutParams.width = wantedWidth;
        layoutParams.height = wantedHeight;
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale *= detector.getScaleFactor();
        scale = Math.max(0.1, Math.min(scale, 5.0));
        pipWidth = (int) (getWidth() * scale);
        pipHeight = (int) (getHeight() * scale);
        resizeWindow(pipWidth, pipHeight);
        scale = 1;
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        resizeWindow(pipWidth, pipHeight);
        scale = 1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (windowManager == null) {
            return false;
        }

        if (scaleDetector != null) {

            scaleDetector.onTouchEvent(event);
        }
        if (gestureHelper != null && gestureHelper.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartX = layoutParams.x;
                dragStartY = layoutParams.y;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();

                updateScreenSize();
                return true;
            case MotionEvent.ACTION_UP:
                return true;
            case MotionEvent.ACTION_MOVE:
                // no dragging while a pinch is in progress
                if (scaleDetector != null && scaleDetector.isInProgress()) {
                    break;
                }
                layoutParams.x = dragStartX + (int) (event.getRawX() - touchStartX);
                // Subtracted because y is measured from the bottom. Example: start y 100 and
                // finger moved 50 px down gives y 50.
                layoutParams.y = dragStartY - (int) (event.getRawY() - touchStartY);
                // Before the first resize the width is still MATCH_PARENT, which spans the screen.
                keepInBounds(layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT ? screenWidth : layoutParams.width, layoutParams.height);
                windowManager.updateViewLayout(this, layoutParams);
                return true;
        }
        return false;
    }

    /**
     * Optional; while null, only pinch and drag handling apply.
     */
    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
        this.gestureHelper = gestureDetector;
    }
}
