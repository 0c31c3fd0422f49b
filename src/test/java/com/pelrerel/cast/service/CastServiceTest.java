/*
 * Drives ScreenKSYRecoderService under Robolectric and checks its overlay windows, notification
 * and streamer. Each test binds a freshly created service through its ServiceConnector, starts a
 * cast with startRecording, and then acts on the windows the service has added to the
 * WindowManager, using synthetic touches and clicks. The helpers share the bound service and the
 * main looper. Almost every step idles the looper, so posted work such as window adds, broadcasts
 * and timers runs before the assertions. Timed behaviour such as countdowns, periodic screen shots
 * and list scrolling is checked by moving the looper clock forward with idleFor.
 */
package com.pelrerel.cast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ksyun.media.diversity.screenstreamer.kit.KSYScreenStreamer;
import com.ksyun.media.floatingviews.FloatingCameraView;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.google.stub.StubServer;
import com.pelrerel.cast.R;
import com.pelrerel.cast.YouTubeTesting;
import com.pelrerel.cast.api.ChatMessage;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.ui.CastEndActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import b.a.a.a.a.c_2;

@RunWith(RobolectricTestRunner.class)
public class CastServiceTest {
    /**
     * Application under test; the WindowManager and the bind target are both taken from it.
     */
    Application app;
    WindowManager windowManager;
    /**
     * Filled only by the connector's onConnected callback, so it stays null until bind() has idled
     * the looper.
     */
    ScreenKSYRecoderService service;

    /**
     * Builds and creates the service, then registers its binder with the shadow application under
     * the service's component name. Without that registration, the bind made by ServiceConnector
     * would have no binder to hand back and onConnected would never run.
     */
    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ScreenKSYRecoderService built = Robolectric.buildService(ScreenKSYRecoderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenKSYRecoderService.class), built.onBind(null));
        new ScreenKSYRecoderService.ServiceConnector(app, new ScreenKSYRecoderService.ServiceConnector.ConnectionCallback() {
            public void onDisconnected() {
            }

            public void onConnected(ScreenKSYRecoderService connected) {
                service = connected;
            }
        }).bindService();
        // Bind results reach the callback through the main looper, so this idle is what sets
        // service before any test runs.
        idle();
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that comes due on the way,
     * so delays posted by the service fire in order.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Always casts with the same URL, 1280 and 720, and the two false flags; only source and
     * height vary. The idle lets the posted setup run, so the returned streamer already has its
     * windows and listeners in place.
     */
    KSYScreenStreamer cast(String source, int height) {
        service.startRecording(source, "rtmp://live.example/app/key", false, 1280, 720, height, false, null);
        idle();
        return service.streamer;
    }

    /**
     * The views now held by the application's WindowManager, read through its shadow. The list is
     * empty once the service has removed every overlay.
     */
    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    <T extends View> T window(Class<T> type) {
        for (View view : windows()) {
            // Compares the exact class rather than using instanceof, so a subclass window does not
            // match; returns null when no such window is shown.
            if (view.getClass() == type) return type.cast(view);
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        // The event gets the current uptime as both its down time and its event time, with meta
        // state 0. It is sent straight to the view and recycled, and the idle then runs whatever
        // the touch posted before the next step.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Drags the view's window from one screen point to another. */
    static void drag(View view, int fromX, int fromY, int toX, int toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Sends one midpoint move before the final one, so a drag listener sees two MOVE steps.
        // With integer division, a drag from (10,20) to (1000,1000) passes through (505,510).
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * A DOWN and an UP at the same point, with no move in between, count as a tap on the c_2
     * window. The method returns the PopupMenuLayout window that is shown afterwards, or null if
     * none is.
     */
    PopupMenuLayout tapIcon() {
        View icon = window(c_2.class);
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_UP, 10, 10);
        return window(PopupMenuLayout.class);
    }

    /**
     * The idle lets any window add or removal that the click posts take effect before the caller
     * looks for windows.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs the whole cast-and-stop cycle once for each action. Either broadcast must release the
     * streamer, cancel the NOTIFICATION_ID notification and remove every overlay window. The
     * second round also shows that a cast can start again after a stop.
     */
    @Test
    public void connectorStartsAndBindsTheServiceWhichCastsUntilEachStopBroadcast() {
        // Binding through the connector has also started the service, and the shadow records that
        // start.
        assertEquals(ScreenKSYRecoderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String action : new String[]{CastService.stopAction, CastService.ACTION_STREAM_FAILED}) {
            KSYScreenStreamer streamer = cast("youtube", 720);
            assertTrue(streamer.isRecording());
            assertNotNull(shadowOf(notifications).getNotification(CastService.NOTIFICATION_ID));
            assertNotNull(window(c_2.class));

            app.sendBroadcast(new Intent(action));
            idle();
            assertTrue(streamer.released);
            assertNull(shadowOf(notifications).getNotification(CastService.NOTIFICATION_ID));
            assertTrue(windows().isEmpty());
        }
    }

    @Test
    public void iconShowsOnceCaptureStartsTapOpensMenuAndDropOnTrashStopsCast() {
        service.startRecording("youtube", "rtmp://live.example/app/key", false, 1280, 720, 720, false, null);
        // No window exists yet, because the work that adds the c_2 window is posted and runs only
        // on the idle below.
        assertTrue(windows().isEmpty());
        idle();
        KSYScreenStreamer streamer = service.streamer;
        assertNotNull(tapIcon());

        View icon = window(c_2.class);
        // Pressing at (60,60) and moving to (120,300) starts a drag. While the drag lasts, a third
        // window joins the c_2 window and the menu. Releasing at (160,400) ends the cast, so the
        // streamer is released and every window goes.
        touch(icon, MotionEvent.ACTION_DOWN, 60, 60);
        touch(icon, MotionEvent.ACTION_MOVE, 120, 300);
        assertEquals(3, windows().size()); // icon, menu and the trash shown while dragging
        touch(icon, MotionEvent.ACTION_MOVE, 160, 400);
        touch(icon, MotionEvent.ACTION_UP, 160, 400);
        assertTrue(streamer.released);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void captureStartReportedBeforeTheStreamInfoStillShowsIconAndTracksRotation() {
        service.startRecording("youtube", "rtmp://live.example/app/key", false, 1280, 720, 720, false, null);
        // Calls the info listener that the streamer stored directly, with no looper idle, so the
        // windows it adds appear at once.
        KSYScreenStreamer.OnInfoListener events = service.streamer.infoListener;
        events.startCapture();
        // startCapture alone does not add the c_2 window; only the INFO_STREAM_OPENED info adds it
        // and sets orientationListener.
        assertNull(window(c_2.class));
        events.onInfo(KSYScreenStreamer.INFO_STREAM_OPENED, 0, 0);
        assertNotNull(window(c_2.class));
        assertNotNull(service.orientationListener);
    }

    @Test
    public void menuSwitchesDriveMuteCameraBubbleAndScreenCover() {
        KSYScreenStreamer streamer = cast("youtube", 720);
        PopupMenuLayout menu = tapIcon();

        click(menu, R.id.sw_mute);
        assertTrue(streamer.muteAudio);

        // Turning sw_camera on adds a FloatingCameraView window and starts a preview on the
        // overlay's own KSYStreamer, separate from the screen streamer. btn_rotation in the bubble
        // switches it to the back camera. Turning the switch off stops the preview, releases that
        // streamer and removes the bubble.
        click(menu, R.id.sw_camera);
        FloatingCameraView bubble = window(FloatingCameraView.class);
        KSYStreamer camera = service.overlay.streamer;
        assertTrue(camera.previewing);
        click(bubble, R.id.btn_rotation);
        assertEquals(KSYStreamer.CAMERA_FACING_BACK, camera.cameraFacing);
        click(menu, R.id.sw_camera);
        assertFalse(camera.previewing);
        assertTrue(camera.released);
        assertNull(window(FloatingCameraView.class));

        click(menu, R.id.sw_screen);
        assertEquals("assets://bg.png", streamer.waterMarkLogo);
        click(menu, R.id.sw_screen);
        assertNull(streamer.waterMarkLogo);

        click(menu, R.id.btn_close);
        assertNull(window(PopupMenuLayout.class));
    }

    @Test
    public void menuSharesLinkOpensChatAndEndsThroughCastEndActivity() {
        KSYScreenStreamer streamer = cast("youtube", 720);
        // The stored id has a trailing space but the shared URL has none, so the id is trimmed
        // before the link is built.
        PrefsUtil.setStringPref(app, YouTubeLiveManager.lastBroadcastIdKey, "abc123 ");

        // btn_shared copies the watch URL to the clipboard, starts an ACTION_SEND whose text ends
        // with that URL, and closes the menu.
        click(tapIcon(), R.id.btn_shared);
        String url = "https://www.youtube.com/watch?v=abc123";
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
        assertNull(window(PopupMenuLayout.class));

        click(tapIcon(), R.id.btn_chat);
        assertNull(window(PopupMenuLayout.class));
        assertNotNull(window(PopupChatLayout.class));

        // btn_end does not stop the cast itself; it only starts CastEndActivity with type "end".
        // The streamer is released and the c_2 window removed only once that activity is set up
        // and the looper runs.
        click(tapIcon(), R.id.btn_end);
        Intent end = shadowOf(app).getNextStartedActivity();
        assertEquals(CastEndActivity.class.getName(), end.getComponent().getClassName());
        assertEquals("end", end.getStringExtra("type"));
        assertFalse(streamer.released);
        Robolectric.buildActivity(CastEndActivity.class, end).setup();
        idle();
        assertTrue(streamer.released);
        assertNull(window(c_2.class));
    }

    @Test
    public void menuCaptureAndServiceShotUploadTheLiveBroadcastsThumbnail() {
        // A broadcast for OWNER is created on the stub server first, so the screen shots have a
        // live broadcast whose thumbnail they can replace. await waits on the server because the
        // upload happens off the main thread.
        final StubServer server = YouTubeTesting.server();
        YouTubeTesting.addAccount(YouTubeTesting.OWNER);
        PrefsUtil.setStringPref(app, "account", YouTubeTesting.OWNER);
        final YouTubeLiveManager manager = YouTubeLiveManager.getOrCreate(app);
        manager.createBroadcast("Live", "unlisted", "720p", null);
        YouTubeTesting.await(server, manager::isReady);
        final StubServer.Video broadcast = server.videos(YouTubeTesting.OWNER).get(0);
        final KSYScreenStreamer streamer = cast("youtube", 720);

        click(tapIcon(), R.id.btn_capture);
        assertNull(window(PopupMenuLayout.class));
        // Each handled shot bumps the thumbnail URL's trailing number: /1 after the menu's
        // btn_capture, then /2 after takeScreenshot.
        YouTubeTesting.await(server, () -> streamer.screenShotsHandled == 1 && broadcast.thumbnailUrl().endsWith("/1"));
        service.takeScreenshot();
        YouTubeTesting.await(server, () -> streamer.screenShotsHandled == 2 && broadcast.thumbnailUrl().endsWith("/2"));
    }

    @Test
    public void countdownShowsForFacebookAndBeforeYouTubeAppliesMenuStateAndStartsThumbnailShots() {
        ShadowChoreographer.setPaused(true); // the clock moves only when the test moves it
        KSYScreenStreamer streamer = cast("facebook", 720);
        // A Facebook cast sends the user to the home screen and shows a FrameLayout window whose
        // first child counts down from 3. The window is gone after 3000 ms of clock.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        TextView count = (TextView) window(FrameLayout.class).getChildAt(0);
        assertEquals("3", count.getText().toString());
        idleFor(3000);
        assertNull(window(FrameLayout.class));

        // showMutedWatermark followed by refreshMuteState starts another countdown, during which
        // audio stays muted. At 2000 ms the text reads 1. At 3000 ms the window goes, audio is
        // unmuted and the watermark is cleared.
        service.showMutedWatermark();
        service.refreshMuteState();
        count = (TextView) window(FrameLayout.class).getChildAt(0);
        idleFor(2000);
        assertEquals("1", count.getText().toString());
        assertTrue(streamer.muteAudio);
        idleFor(1000);
        assertNull(window(FrameLayout.class));
        assertFalse(streamer.muteAudio);
        assertNull(streamer.waterMarkLogo);

        // Screen shots are counted from the end of the countdown: the first comes after 10 s, the
        // second 30 s later. Once sw_screen is turned on from the menu, a further 30 s adds none.
        idleFor(10000);
        assertEquals(1, streamer.screenShots);
        idleFor(30000);
        assertEquals(2, streamer.screenShots);
        click(tapIcon(), R.id.sw_screen);
        idleFor(30000);
        assertEquals(2, streamer.screenShots);
    }

    @Test
    public void chatPopupShowsNewestMessageDragsTakesFocusSendsAndCloses() {
        cast("youtube", 720);
        // Thirty messages go straight into service.messages before the popup opens. The list holds
        // all of them, and after 500 ms it has scrolled so that the last one, at position 29, is
        // visible.
        for (int i = 0; i < 30; i++) {
            ChatMessage message = new ChatMessage();
            message.setMessage("message " + i);
            message.setNickname("viewer");
            service.messages.add(message);
        }
        click(tapIcon(), R.id.btn_chat);
        PopupChatLayout chat = window(PopupChatLayout.class);
        RecyclerView list = chat.findViewById(R.id.list);
        assertEquals(30, list.getLayoutManager().getItemCount());
        idleFor(500);
        assertEquals(29, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());

        // A drag far past the bottom right pins the window at 320 minus its width and 470 minus
        // its height, the screen size in this test setup.
        drag(chat, 10, 20, 1000, 1000);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) chat.getLayoutParams();
        assertEquals(320 - chat.getWidth(), params.x);
        assertEquals(470 - chat.getHeight(), params.y);

        EditText text = chat.findViewById(R.id.et_msg);
        // Touching the EditText clears FLAG_NOT_FOCUSABLE so the overlay can take keyboard input.
        // Sending with IME_ACTION_SEND empties the field and sets the flag again, which gives the
        // focus back.
        touch(text, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        text.setText("hello");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertEquals("", text.getText().toString());
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        click(chat, R.id.btn_close);
        assertNull(window(PopupChatLayout.class));
    }

    @Test
    public void deviceTurnUpdatesStreamerOverlayAndCameraBubble() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the cast, so the sensor event sent later reaches any
        // listener that the cast registers.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        KSYScreenStreamer streamer = cast("youtube", 720);
        PopupMenuLayout menu = tapIcon();
        click(menu, R.id.sw_camera);
        assertFalse(streamer.getIsLandspace());

        // A display rotation of 90 together with a reading of 9.8 on the x axis switches the
        // screen streamer to landscape and sets the camera overlay's rotateDegrees to 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        assertTrue(streamer.getIsLandspace());
        assertEquals(90, service.overlay.streamer.rotateDegrees);
        // Switching the camera off and on again recreates the bubble.
        click(menu, R.id.sw_camera);
        click(menu, R.id.sw_camera);
        assertEquals(90, service.overlay.streamer.rotateDegrees); // a new bubble takes the overlay's rotation
    }

    @Test
    public void resolutionLevelFollowsRequestedHeight() {
        // 720 maps to level 3, 1080 and 1440 both map to 4, and 480 and 900 both map to 1, so 900
        // is not rounded up to the nearer level. stopCasting between rounds lets each cast start
        // from scratch.
        int[][] heightToLevel = {{720, 3}, {1080, 4}, {1440, 4}, {480, 1}, {900, 1}};
        for (int[] pair : heightToLevel) {
            assertEquals(pair[1], cast("youtube", pair[0]).resolutionLevel);
            service.stopCasting();
        }
    }

    @Test
    public void menuDragKeepsWindowOnScreen() {
        cast("youtube", 720);
        PopupMenuLayout menu = tapIcon();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) menu.getLayoutParams();
        // A move of one and two pixels leaves the menu at 50,50, where it was placed when shown,
        // so such a small move does not shift it.
        touch(menu, MotionEvent.ACTION_DOWN, 10, 20);
        touch(menu, MotionEvent.ACTION_MOVE, 11, 22);
        assertEquals(50, params.x);
        assertEquals(50, params.y);
        // Drags are clamped: far up and left stops at 0,0, and far down and right stops at 320
        // minus the width and 470 minus the height.
        drag(menu, 10, 20, -500, -500);
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        drag(menu, 10, 20, 1000, 1000);
        assertEquals(320 - menu.getWidth(), params.x);
        assertEquals(470 - menu.getHeight(), params.y);
    }

    @Test
    public void newMenuStartsWithTheSwitchStatesOfTheLast() {
        cast("youtube", 720);
        PopupMenuLayout menu = tapIcon();
        int[] switches = {R.id.sw_mute, R.id.sw_camera, R.id.sw_screen};
        // All three switches are turned on and the menu is closed. The next menu shows them all
        // checked, so their state outlives the menu view.
        for (int id : switches) click(menu, id);
        click(menu, R.id.btn_close);
        menu = tapIcon();
        for (int id : switches) assertTrue(((Switch) menu.findViewById(id)).isChecked());
    }

    @Test
    public void bitrateIsSplitIntoStartMaxAndMin() {
        KSYScreenStreamer streamer = cast("youtube", 720);
        // For a 720 cast the screen streamer starts at 80% of its 2400 kbit/s maximum (1920), with
        // a floor of 10% (240). The camera streamer starts at 75% of its 800 maximum (600), with a
        // floor of 25% (200).
        assertEquals(1920, streamer.videoInitKBitrate);
        assertEquals(2400, streamer.videoMaxKBitrate);
        assertEquals(240, streamer.videoMinKBitrate);
        click(tapIcon(), R.id.sw_camera);
        KSYStreamer camera = service.overlay.streamer;
        assertEquals(600, camera.videoInitKBitrate);
        assertEquals(800, camera.videoMaxKBitrate);
        assertEquals(200, camera.videoMinKBitrate);
    }
}
