/*
 * Tests the one-shot capture screen: it asks for screen-capture permission and, once granted,
 * mirrors the screen into a virtual display, takes one frame, stops the projection and closes.
 * Projection implements the system projection binder interface and records only whether stop was
 * called. request idles the main looper and returns the capture intent the screen started, and
 * each test answers that intent. DisplayManager's display count shows whether a virtual display
 * exists. The private fields virtualDisplay, handler and imageReader are read by reflection to
 * post a frame and to check the capture thread and the reader after the screen closes.
 */
package com.pelrerel.cast.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * One-shot capture (ScreenCaptureActivity_Backup). Robolectric gives the virtual display but no
 * readable frame (LEGACY images have no pixel planes; NATIVE acquireLatestImage never returns), so
 * saving and uploading the frame can't run here; the request, refusal, display and one-shot close do.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    /** The system's projection that a granted request hands back in EXTRA_MEDIA_PROJECTION. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * Set only by stop; the test reads it once the screen has finished.
         */
        volatile boolean stopped;

        /**
         * Answers every query permissively: video may be projected, flags pass through unchanged
         * and the projection reports itself valid. Callbacks, cookies and task ids are ignored.
         */
        public void start(IMediaProjectionCallback callback) {}
        public void stop() { stopped = true; }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        public void setTaskId(int taskId) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }

    /**
     * Advances the paused main looper's clock by millis and runs the tasks that fall due in that
     * time.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the screen and returns the screen-capture request it makes. */
    static Intent request(ScreenCaptureActivity_Backup activity) {
        // Gives a posted or delayed start up to 300 ms before the test reads it.
        idle(300);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent expected = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // Only the target component is compared with the manager's own capture intent.
        assertEquals(expected.getComponent(), request.getComponent());
        return request;
    }

    @Test
    public void refusalLeavesScreenOpenWithoutCapture() {
        ScreenCaptureActivity_Backup activity = Robolectric.buildActivity(ScreenCaptureActivity_Backup.class).setup().get();
        shadowOf(activity).receiveResult(request(activity), Activity.RESULT_CANCELED, null);
        idle(300);
        assertFalse(activity.isFinishing());
        // A refusal leaves only the default display, so no virtual display was made.
        assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);
    }

    @Test
    public void grantedCaptureMirrorsScreenTakesOneFrameStopsAndCloses() throws Exception {
        ActivityController<ScreenCaptureActivity_Backup> controller = Robolectric.buildActivity(ScreenCaptureActivity_Backup.class).setup();
        ScreenCaptureActivity_Backup activity = controller.get();
        Projection projection = new Projection();
        // A grant carries the projection's binder under EXTRA_MEDIA_PROJECTION, which the manager
        // turns back into a projection.
        Intent granted = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection.asBinder());
        shadowOf(activity).receiveResult(request(activity), Activity.RESULT_OK, granted);
        idle(300);
        assertFalse(activity.isFinishing());
        Display[] displays = activity.getSystemService(DisplayManager.class).getDisplays();
        // The second display is the virtual one, and it must match the default display's size.
        assertEquals(2, displays.length);
        Display screen = activity.getWindowManager().getDefaultDisplay();
        assertEquals(screen.getWidth(), displays[1].getWidth());
        assertEquals(screen.getHeight(), displays[1].getHeight());

        // the system draws the screen into the display: one frame
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(activity, "virtualDisplay")).getSurface();
        // Locking and posting one canvas on the display's surface delivers a single frame.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        // Polls for up to 500 rounds, each advancing looper time by 10 ms and sleeping 10 ms of
        // real time, because the frame is handled on the screen's own handler thread.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        // After one frame the screen finishes, stops the projection and releases its virtual
        // display.
        assertTrue(activity.isFinishing());
        assertTrue(projection.stopped);
        assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);

        // once the screen is gone, its capture thread ends and its reader is closed
        Thread capture = ((Handler) ReflectionHelpers.getField(activity, "handler")).getLooper().getThread();
        ImageReader reader = ReflectionHelpers.getField(activity, "imageReader");
        controller.pause().stop().destroy();
        // Allows up to 5 s for the handler thread to end.
        capture.join(5000);
        assertFalse(capture.isAlive());
        // A closed ImageReader throws IllegalStateException when asked for an image.
        assertThrows(IllegalStateException.class, reader::acquireLatestImage);
    }
}
