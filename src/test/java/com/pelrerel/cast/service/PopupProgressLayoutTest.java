package com.pelrerel.cast.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import com.pelrerel.cast.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PopupProgressLayout: an overlay window (160x90 dp, half of it at least) that moves and pinch-resizes within the 320x470 screen. */
@RunWith(RobolectricTestRunner.class)
public class PopupProgressLayoutTest {
    PopupProgressLayout popup = new PopupProgressLayout(RuntimeEnvironment.getApplication());

    /** "x,y widthxheight" of the window; y counts up from the bottom edge. */
    String window() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        // A width of -1 is MATCH_PARENT, the state before any resize.
        return params.x + "," + params.y + " " + params.width + "x" + params.height;
    }

    void drag(float dx, float dy) {
        Touch.send(popup, Touch.DOWN, 100, 100);
        Touch.send(popup, Touch.MOVE, 100 + dx, 100 + dy);
        Touch.send(popup, Touch.UP, 100 + dx, 100 + dy);
    }

    @Test
    public void pinchShrinksKeepingRatioAndDragStaysOnScreen() {
        // Layout runs only once the looper idles; until then getWidth and getHeight report nothing
        // useful.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(320, popup.getWidth());
        assertEquals(90, popup.getHeight());
        Touch.pinch(popup, 160, 45, 800, 720, 360); // half the span once it started: half the size
        assertEquals("0,0 160x45", window());
        drag(50, -30); // right and up
        assertEquals("50,30 160x45", window());
        drag(1000, -1000);
        // A drag beyond the corner stops at 320 - 160 = 160 and 470 - 45 = 425.
        assertEquals("160,425 160x45", window());
        drag(-1000, 1000);
        assertEquals("0,0 160x45", window());
    }

    /** Before any resize the window spans the screen's width, so a drag moves it up and down only. */
    @Test
    public void fullWidthWindowStaysOnScreenWhenDraggedSideways() {
        drag(50, -30);
        // A full-width window has no room to move sideways, so x stays 0 and only y follows the
        // drag.
        assertEquals("0,30 -1x90", window());
    }

    /** Resize bounds: at least half the popup, at most the screen, ratio kept when capped, corner pulled back on screen. */
    @Test
    public void resizeKeepsWindowWithinBounds() {
        popup.resizeWindow(10, 10);
        // 10x10 is raised to the minimum, half of 160x90.
        assertEquals("0,0 80x45", window());
        popup.resizeWindow(1000, 600);
        // Width is capped at 320 and height keeps the ratio: 600 * 320 / 1000 = 192.
        assertEquals("0,0 320x192", window());
        popup.resizeWindow(300, 1000);
        // Height is capped at 470 and width keeps the ratio: 300 * 470 / 1000 = 141.
        assertEquals("0,0 141x470", window());
        popup.resizeWindow(100, 50);
        drag(1000, -1000);
        // At 100x50 the far corner is 320 - 100 = 220 and 470 - 50 = 420.
        assertEquals("220,420 100x50", window());
        popup.resizeWindow(200, 100);
        // Growing to 200x100 in that corner pulls it back on screen: 320 - 200 = 120 and 470 - 100
        // = 370.
        assertEquals("120,370 200x100", window());
    }
}
