package com.pridalio.supertoasts;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>
 * This class is responsible for handling the queue of a {@link SuperToast}.
 * </p>
 */
public class ToastQueueHandler extends Handler {

    /**
     * A single shared handler is created on first use on whatever thread calls getInstance, and
     * its messages run on that thread's looper.
     */
    private static ToastQueueHandler instance;
    private final Queue<SuperToast> queue = new LinkedBlockingQueue<SuperToast>();

    private ToastQueueHandler() {
    }

    protected static synchronized ToastQueueHandler getInstance() {

        if (instance == null) {
            instance = new ToastQueueHandler();
        }

        return instance;
    }

    /**
     * <p>
     * Sends a message to the Handler to process the queue.
     * </p>
     * 
     * @param toast The SuperToast to process
     * @param what The id of the {@link android.os.Message}
     * @param delay The delay in milliseconds to send this message
     */
    private void scheduleMessage(SuperToast toast, int what, long delay) {

        // The toast rides in message.obj, and handleMessage reads it back for every message kind.
        Message message = obtainMessage(what);
        message.obj = toast;
        sendMessageDelayed(message, delay);

    }

    /**
     * <p>
     * Processes the queue. Shows the first {@link SuperToast} if it isn't
     * already showing, otherwise schedules the queue to be processed again.
     * </p>
     */
    private void processQueue() {

        // If the queue is empty, just return

        if (queue.isEmpty()) {
            return;
        }

        // If the first in the queue is not showing, show it

        SuperToast toast = queue.peek();

        // Only the head of the queue is ever shown, so toasts appear one at a time in FIFO order.
        if (!toast.isShowing()) {

            // 4281172: display message
            Message message = obtainMessage(4281172);
            message.obj = toast;
            sendMessage(message);

        } else {

            // If the first in the queue is showing,
            // process the queue again after a delay.

            long delay = getRemovalDelay(toast);

            // 4477780: process queue message
            scheduleMessage(toast, 4477780, delay);

        }
    }

    /**
     * <p>
     * Returns the delay to wait until calling {@link #processQueue} again.
     * </p>
     * 
     * @param toast The SuperToast that is showing.
     * @return long The delay to wait
     */
    private long getRemovalDelay(SuperToast toast) {

        // The duration plus a fixed margin.

        return toast.getDuration() + 1000L;

    }

    /**
     * <p>
     * Shows a {@link SuperToast} and schedules the
     * removal of the SuperToast.
     * </p>
     * 
     * @param toast The SuperToast to be shown
     */
    private void showToast(SuperToast toast) {

        // No reason to show it if it's already showing

        if (toast.isShowing()) {
            return;
        }

        // Obtains the systems WindowManager

        WindowManager windowManager = toast.getWindowManager();
        View toastView = toast.getView();
        WindowManager.LayoutParams params = toast.getWindowManagerParams();

        // With no window manager the view is never added, yet removal is still scheduled.
        if (windowManager != null) {
            windowManager.addView(toastView, params);
        }

        // Schedules removal

        long duration = toast.getDuration();
        // Removal is scheduled 500 ms after the duration so the exit animation can finish; a 2000
        // ms toast is removed at 2500 ms.
        duration += 500; // add time for animation
        // 5395284: remove message
        scheduleMessage(toast, 5395284, duration);

    }

    /**
     * <p>
     * Adds a SuperToast to the queue and then {@link #processQueue()}.
     * </p>
     * 
     * @param superToast The SuperToast to be queued
     */
    protected void enqueue(SuperToast superToast) {

        queue.add(superToast);
        processQueue();

    }

    /**
     * <p>
     * Removes a {@link SuperToast} from the window and from the queue.
     * </p>
     * 
     * @param toast The SuperToast to be removed
     */
    protected void removeToast(SuperToast toast) {

        WindowManager windowManager = toast.getWindowManager();
        View view = toast.getView();

        // The queue is polled only when a window manager exists; without one the head stays
        // queued.
        if (windowManager != null) {

            // This drops the head of the queue, not necessarily the given toast, which relies on
            // the shown toast always being the head.
            queue.poll();
            windowManager.removeView(view);
            // The next toast is processed 500 ms after this one is removed, which leaves a gap
            // between consecutive toasts.
            scheduleMessage(toast, 4477780, 500);
            if (toast.getOnDismissListener() != null) {
            	toast.getOnDismissListener().onDismiss(toast.getView());
            }
            
        }

    }

    @Override
    public void handleMessage(Message message) {

        SuperToast toast = (SuperToast) message.obj;
        final int what = message.what;

        switch (what) {
        
        case 4281172:
            showToast(toast);
            break;
            
        case 5395284:
            removeToast(toast);
            break;
            
        case 4477780:
            processQueue();
            break;
            
        default:
            super.handleMessage(message);
            break;
        }

    }

}
