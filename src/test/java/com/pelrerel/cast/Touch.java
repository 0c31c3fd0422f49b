/*
 * Builds synthetic MotionEvents and dispatches them to a view in Robolectric tests, with one
 * pointer per (x, y) pair and a static clock that moves 20 ms per event. longPress and pinch are
 * fixed sequences of send calls. longPress runs the main looper so delayed touch callbacks can
 * fire, and pinch moves two pointers through the given spans.
 */
package com.pelrerel.cast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** Touches for the tests: one pointer per (x, y) pair, 20 ms apart. */
public final class Touch {
    public static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    /**
     * ACTION_POINTER_DOWN with pointer index 1 packed into the action's index bits, so the event
     * reports that the second pointer went down.
     */
    public static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    public static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    /**
     * Static and never reset here, so each event's time is 20 ms after the previous one's, while
     * the down time passed to obtain stays 0.
     */
    private static long time;

    public static void send(View view, int action, float... xy) {
        // An odd trailing value is dropped by the integer division; (x1, y1, x2, y2) gives two
        // pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        MotionEvent event = MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press held past the long-press time, then lifted. */
    public static void longPress(View view) {
        send(view, DOWN, 5, 5);
        // One second of looper time outlasts the long-press timeout, so a pending long-press
        // callback runs before the UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(view, UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pinch about (x, y): the two pointers start spans[0] apart and move through the other spans. */
    public static void pinch(View view, float x, float y, float... spans) {
        send(view, DOWN, x - spans[0] / 2, y);
        send(view, SECOND_DOWN, x - spans[0] / 2, y, x + spans[0] / 2, y);
        for (float span : spans) send(view, MOVE, x - span / 2, y, x + span / 2, y);
        // Half of the last span: with spans 100, 200 about x = 300, the pointers lift at 200 and
        // 400.
        float last = spans[spans.length - 1] / 2;
        send(view, SECOND_UP, x - last, y, x + last, y);
        // The final UP carries only the first pointer, because the second has already lifted.
        send(view, UP, x - last, y);
    }
}
