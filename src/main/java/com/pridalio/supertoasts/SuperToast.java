package com.pridalio.supertoasts;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pridalio.supertoasts.style.ToastStyle;

/**
 * A toast shown in its own window, styled by a {@link ToastStyle}. show() queues it in
 * {@link ToastQueueHandler}, which shows one toast at a time, removes it after its duration and
 * then calls its OnDismissListener.
 */
public class SuperToast {

    public enum Animation {
        FADE(android.R.style.Animation_Toast);

        final int style;

        Animation(int style) {
            this.style = style;
        }
    }

    public interface OnDismissListener {
        void onDismiss(View view);
    }

    private final ToastStyle style;
    private final TextView view;
    private final WindowManager windowManager;
    /**
     * Default in milliseconds, used when setDuration is never called.
     */
    private int duration = 2000;
    private OnDismissListener onDismissListener;

    public SuperToast(Context context, ToastStyle style) {
        this.style = style;
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(style.textColor);
        // The icon goes before the text. A 0 in the other places means no drawable there.
        view.setCompoundDrawablesWithIntrinsicBounds(style.icon, 0, 0, 0);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setText(CharSequence text) {
        view.setText(text);
    }

    /** Milliseconds the toast stays on screen. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public View getView() {
        return view;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public WindowManager.LayoutParams getWindowManagerParams() {
        // From Android O on, an app's overlay window must use TYPE_APPLICATION_OVERLAY; older
        // versions use TYPE_TOAST.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
        // The window is neither focusable nor touchable, so keys and touches go to whatever lies
        // beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(style.width, style.height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        params.gravity = style.gravity;
        // The enum's style resource becomes the window animation. FADE uses the platform toast
        // animation.
        params.windowAnimations = style.animation.style;
        return params;
    }

    public boolean isShowing() {
        // The view has a parent only while it is attached. A toast still queued, or already
        // removed, is not showing.
        return view.getParent() != null;
    }

    public void show() {
        // The toast is not shown at once: the queue shows it after the toasts before it are done.
        ToastQueueHandler.getInstance().enqueue(this);
    }

    /** Removes the toast now if it is showing, instead of at the end of its duration. */
    public void dismiss() {
        // A toast still waiting in the queue is not showing, so dismiss does nothing to it.
        if (isShowing()) {
            ToastQueueHandler handler = ToastQueueHandler.getInstance();
            // Only messages with this code that carry this toast are dropped; other toasts'
            // messages stay queued.
            handler.removeMessages(5395284, this);
            handler.removeToast(this);
        }
    }
}
