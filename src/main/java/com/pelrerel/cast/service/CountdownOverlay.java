package com.pelrerel.cast.service;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrerel.cast.paging.CountdownTimer;

/**
 * Shows a 3-2-1 countdown in the middle of the screen as an overlay window, starting as soon as
 * it is constructed. When the count ends the window is removed and the callback runs once.
 */
public class CountdownOverlay {
    static final int SECONDS = 3;

    private WindowManager windowManager;
    private TextView countView;
    /** The window's root; the count is its child, so its fade animates inside a parent view. */
    private FrameLayout rootView;
    private DismissCallback callback;

    public interface DismissCallback {
        void onDismiss();
    }

    public CountdownOverlay(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        countView = new TextView(context.getApplicationContext());
        countView.setTextColor(Color.WHITE);
        countView.setShadowLayer(6f, 0f, 0f, Color.BLACK);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 96);
        countView.setGravity(Gravity.CENTER);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        rootView = new FrameLayout(context.getApplicationContext());
        rootView.addView(countView);
        try {
            windowManager.addView(rootView, params);
        } catch (Exception e) {
        }

        // The first tick is posted, so a callback set right after construction is in place
        // before the count can end.
        CountdownTimer timer = new CountdownTimer(countView, SECONDS);
        timer.setListener(new CountdownTimer.OnCountdownFinishedListener() {
            @Override
            public void onFinish(CountdownTimer timer) {
                dismiss();
            }
        });
        timer.start();
    }

    public void setCallback(DismissCallback callback) {
        this.callback = callback;
    }

    private void dismiss() {
        try {
            windowManager.removeView(rootView);
        } catch (Exception e) {
        }
        if (callback != null) {
            callback.onDismiss();
        }
    }
}
