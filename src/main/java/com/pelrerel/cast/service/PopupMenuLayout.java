/*
 * Shows a draggable menu window that adds itself to the window manager while it is being
 * constructed. init sizes the window from the pip dimension resources, places it at (50, 50) from
 * the top-left, picks the overlay window type by SDK level, and then installs the touch handler.
 * Dragging moves the window by the finger's total raw offset once the move passes a small slop,
 * clamped so that it stays on the display. removeFromWindow takes the window down and drops the
 * manager reference, so an instance is shown only once.
 */
package com.pelrerel.cast.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.paging.BitmapScaler;

public class PopupMenuLayout extends RelativeLayout {

    private double scale = 1.0;

    /**
     * Nulled by removeFromWindow; a later removeFromWindow call then throws inside its try and is
     * ignored.
     */
    private WindowManager windowManager;

    /**
     * Read back from the view after addView. The drag handler edits its x and y and pushes it to
     * the window with updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams;

    private int width;
    private int height;
    private int halfWidth;
    private int halfHeight;

    public PopupMenuLayout(Context context) {
        super(context);
        init(context);
    }

    public PopupMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // These are the same pip dimensions that the floating camera window in PopupLayout uses.
        width = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_menu_pip_width);
        height = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_menu_pip_heigth);
        halfWidth  = width / 2;
        halfHeight = height / 2;

        WindowManager.LayoutParams params = null;

        // From Android O on, app overlay windows must use TYPE_APPLICATION_OVERLAY; older versions
        // get TYPE_PHONE with the same flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
        }
        // START|TOP gravity makes x and y offsets from the top-left corner, which is the 0..max
        // range that clampToScreen assumes.
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 50;
        params.y = 50;

        // Because the view is added here, inflating the layout puts the window on screen at once.
        windowManager.addView(getThis(), params);

        // Must come after addView; before that the view has no window layout params to read.
        layoutParams = (WindowManager.LayoutParams) getLayoutParams();

        setupDrag();
    }

    private void setupDrag() {

        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }
        });

        getThis().setOnTouchListener(new OnTouchListener() {

            boolean dragging = false;

            // 2 dp, converted to pixels once when the listener is created.
            int touchSlop = BitmapScaler.dpToPx(getContext(),2.0f);

            private float downRawX;
            private float downRawY;

            private int downLeft;
            private int downTop;

            // -1 until the first ACTION_DOWN measures the display.
            private int maxX = -1;
            private int maxY = -1;

            // The upper bound is applied before the lower one, so a window larger than the display
            // ends at 0: with maxX -20, an x of 30 becomes -20 and then 0.
            private void clampToScreen() {
                if(layoutParams.x > maxX){
                    layoutParams.x = maxX;
                }
                if(layoutParams.y > maxY){
                    layoutParams.y = maxY;
                }

                if(layoutParams.x < 0){
                    layoutParams.x = 0;
                }
                if(layoutParams.y < 0){
                    layoutParams.y = 0;
                }
            }

            // Measured again on every touch down, so display size changes between drags are picked
            // up; a 1080-pixel-wide display and a 300-pixel view give maxX 780.
            private void measureBounds() {

                DisplayMetrics display = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(display);

                maxX = display.widthPixels - getWidth();
                maxY = display.heightPixels - getHeight();


            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // When the detector reports an event as consumed, no drag handling is done for it.
                if (gestureDetector.onTouchEvent(event)) {

                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragging = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                }

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        // The bounds, the finger's raw start point and the window's start position
                        // are all taken at touch down; each move is measured from these values.
                        measureBounds();

                        downRawX = event.getRawX();
                        downRawY = event.getRawY();

                        downLeft = layoutParams.x;
                        downTop = layoutParams.y;

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        // Signed offsets, truncated to whole pixels, used to place the window.
                        int offsetX = (int) (event.getRawX() - downRawX);
                        int offsetY = (int) (event.getRawY() - downRawY);

                        // Absolute distances in pixels, only used for the slop test.
                        float distanceX = downRawX - event.getRawX();
                        float distanceY = downRawY - event.getRawY();

                        // After these two lines both distances are non-negative: a down at 100
                        // with the finger now at 95 or at 105 gives 5 either way.
                        distanceX = downRawX < event.getRawX() ? event.getRawX() - downRawX : distanceX;
                        distanceY = downRawY < event.getRawY() ? event.getRawY() - downRawY : distanceY;

                        // With a 6-pixel slop, a 5-pixel move on both axes leaves the position
                        // unchanged, but the window is still clamped and updated.
                        if (Math.abs(distanceX) > touchSlop || Math.abs(distanceY) > touchSlop) {

                            // Placed at start position plus total offset rather than stepped by
                            // each delta, so truncation does not build up over many moves.
                            layoutParams.x = downLeft + offsetX;
                            layoutParams.y = downTop + offsetY;
                        }
                        clampToScreen();
                        windowManager.updateViewLayout(getThis(), layoutParams);
                    }
                    default: {
                        break;
                    }
                }
                // Consuming the down event keeps the later move and up events coming to this
                // listener.
                return true;
            }
        });

    }

    /**
     * Lets the anonymous listeners pass the outer view to the window manager.
     */
    private PopupMenuLayout getThis() {

        return this;
    }

    /**
     * Errors from removeView are ignored, and the manager reference is dropped afterwards either
     * way.
     */
    public void removeFromWindow() {

        try {

            windowManager.removeView(this);

        }catch (Exception e){

        }

        windowManager = null;
    }

}
