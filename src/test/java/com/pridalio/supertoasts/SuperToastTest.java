/*
 * Drives SuperToast on the main looper's clock and checks styling, timing and queue order. The
 * main looper is advanced by hand with idleFor, so every show, hide and hand-over happens at a
 * known time. toast() gives each toast a one-second duration and a dismiss listener that records
 * its text, so dismissed holds the order toasts left the screen. One test reads the shown view and
 * its window layout to check the style was applied. The other queues three toasts and dismisses
 * them early.
 */
package com.pridalio.supertoasts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.pridalio.supertoasts.style.ToastStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** SuperToast: styled toasts in their own windows, shown one at a time from ToastQueueHandler's queue. */
@RunWith(RobolectricTestRunner.class)
public class SuperToastTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Texts in the order their dismiss listeners ran.
     */
    List<String> dismissed = new ArrayList<>();

    SuperToast toast(String text, ToastStyle style) {
        SuperToast toast = new SuperToast(app, style);
        toast.setText(text);
        toast.setDuration(1000);
        // The listener receives the toast's view, which is a TextView here, so its text names the
        // toast.
        toast.setOnDismissListener(view -> dismissed.add(((TextView) view).getText().toString()));
        return toast;
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void styledToastShowsForItsDurationThenNextOneFollows() {
        ToastStyle style = new ToastStyle();
        style.gravity = Gravity.BOTTOM;
        style.height = 120;
        style.textColor = Color.RED;
        SuperToast first = toast("first", style), second = toast("second", new ToastStyle());
        first.show();
        second.show();
        // Runs what is due now: the first queued toast shows while the second waits.
        idle(0);
        assertTrue(first.isShowing());
        assertFalse(second.isShowing());
        TextView view = (TextView) first.getView();
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertNotNull(view.getCompoundDrawables()[0]); // the style's icon
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(120, params.height);
        // The style set no width, and the window still fills the parent's width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(android.R.style.Animation_Toast, params.windowAnimations);

        idle(1400); // shown for its duration and 500 ms more for the animation
        assertTrue(first.isShowing());
        // Gone by 1600 ms and dismissed, matching the 1000 ms duration plus 500 ms.
        idle(200);
        assertFalse(first.isShowing());
        assertEquals(List.of("first"), dismissed);
        assertFalse(second.isShowing());
        // The second toast shows sometime between 1600 and 2200 ms, once the first has left.
        idle(600);
        assertTrue(second.isShowing());
        // 1500 ms later the second is gone too, and both listeners have run in order.
        idle(1500);
        assertFalse(second.isShowing());
        assertEquals(List.of("first", "second"), dismissed);
    }

    /** Queue order: first in, first shown; dismiss() ends the showing one early and the next follows. */
    @Test
    public void queuedToastsShowInOrderAndDismissEndsOneEarly() {
        ToastStyle style = new ToastStyle();
        SuperToast a = toast("a", style), b = toast("b", style), c = toast("c", style);
        a.show();
        b.show();
        c.show();
        idle(0);
        // Dismissing the showing toast ends it at once and runs its listener.
        a.dismiss();
        b.dismiss(); // not showing yet: nothing happens
        assertEquals(List.of("a"), dismissed);
        // Within 500 ms the next queued toast, b, takes its place while c still waits.
        idle(500);
        assertTrue(b.isShowing() && !c.isShowing());
        // Dismissing b now that it shows lets c follow within 500 ms.
        b.dismiss();
        idle(500);
        assertTrue(c.isShowing());
        idle(1500);
        assertEquals(List.of("a", "b", "c"), dismissed);
    }
}
