/*
 * Runs YouTube casts end to end against StubServer through YouTubeTesting. Setup makes OWNER the
 * chosen account, grants the permissions and overlay drawing, and binds a freshly created recorder
 * service, so ScreenCastActivity's start button goes straight to creating a broadcast. That work
 * runs on background threads that talk to the stub. Tests therefore wait with await(server,
 * condition), and they hold the server's lock while reading or changing video fields. Lifecycle
 * steps timed on the main looper are driven by advanceUntil, and the helpers at the end open the
 * chat popup through the overlay windows, as a user would by tapping.
 */
package com.pelrerel.cast.service;

import static com.pelrerel.cast.YouTubeTesting.OWNER;
import static com.pelrerel.cast.YouTubeTesting.addAccount;
import static com.pelrerel.cast.YouTubeTesting.await;
import static com.pelrerel.cast.YouTubeTesting.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatSuperChatDetails;
import com.google.stub.StubServer;
import com.pelrerel.cast.R;
import com.pelrerel.cast.YouTubeTesting;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.ui.MyVideoListActivity;
import com.pelrerel.cast.ui.ScreenCastActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import b.a.a.a.a.c_2;

@RunWith(RobolectricTestRunner.class)
public class YouTubeCastTest {
    Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    ScreenKSYRecoderService service;
    /**
     * The first OWNER video on the stub, set by cast() or by a test's await condition; it stays
     * null when nothing was created.
     */
    StubServer.Video video;
    /**
     * Kept so that a test can take the activity through pause, stop and destroy.
     */
    ActivityController<ScreenCastActivity> screen;

    @Before
    public void setUp() {
        server = YouTubeTesting.server();
        addAccount(OWNER);
        PrefsUtil.setStringPref(app, "account", OWNER);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(ScreenKSYRecoderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenKSYRecoderService.class), service.onBind(null));
    }

    /** Types the title, picks the privacy and presses start; returns once the screen closes. */
    ScreenCastActivity cast(String title, int privacy) {
        screen = Robolectric.buildActivity(ScreenCastActivity.class).setup();
        ScreenCastActivity activity = screen.get();
        ((TextView) activity.findViewById(R.id.et_title)).setText(title);
        activity.findViewById(privacy).performClick();
        activity.findViewById(R.id.btn_go).performClick();
        // Returns only once the activity is finishing. Only then is the first OWNER video
        // recorded, and only if one was created.
        await(server, activity::isFinishing);
        if (!server.videos(OWNER).isEmpty()) {
            video = server.videos(OWNER).get(0);
        }
        return activity;
    }

    @Test
    public void castCreatesBoundBroadcastWithThumbnailStreamsToIngestionAndGoesLive() throws IOException {
        ScreenCastActivity activity = cast("My cast", R.id.rb_private);
        await(server, () -> service.streamer.screenShotsHandled == 1); // no picture chosen: one taken from the screen
        synchronized (server) {
            assertEquals("My cast", video.title);
            assertEquals("private", video.privacyStatus);
            assertEquals("live", video.lifeCycleStatus);
            assertTrue(video.boundStreamId != null && video.thumbnailUrl().endsWith("/2")); // uploaded at creation, then the shot
        }
        // The ingestion URL must be the live2 address followed by 19 characters of hex digits and
        // dashes. On failure the assertion message is the URL itself.
        assertTrue(service.streamer.url, service.streamer.url.matches("rtmp://a\\.rtmp\\.youtube\\.com/live2/[0-9a-f-]{19}"));
        assertTrue(service.streamer.isRecording());
        // The broadcast id is stored for later use, the page button shows its watch link, and the
        // video list shows lay_casting while the cast goes on.
        assertEquals(video.id, PrefsUtil.getStringPref(app, YouTubeLiveManager.lastBroadcastIdKey));
        assertEquals("https://www.youtube.com/watch?v=" + video.id, ((TextView) activity.findViewById(R.id.btn_page)).getText().toString());
        MyVideoListActivity videos = Robolectric.buildActivity(MyVideoListActivity.class).setup().get();
        assertEquals(View.VISIBLE, videos.findViewById(R.id.lay_casting).getVisibility());
        assertTrue(openFiles().stream().noneMatch(path -> path.contains("/thum_"))); // the saved screen shot is closed

        screen.pause().stop().destroy(); // the screen lets go of the service, which goes on casting
        // Exactly one connection, the screen's, has been unbound, and the streamer keeps recording
        // without it.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(service.streamer.isRecording());
    }

    /** The files this process holds open. */
    static List<String> openFiles() throws IOException {
        List<String> paths = new ArrayList<>();
        // Lists /proc/self/fd and resolves each descriptor's link to the file it points at, so
        // this needs a procfs such as Linux has.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // A descriptor closed between the listing and this read throws and is skipped.
                    paths.add(Files.readSymbolicLink(descriptor).toString());
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return paths;
    }

    @Test
    public void liveTransitionAnsweredWithoutHighThumbnailStillGoesLiveOnce() {
        YouTubeLiveManager.getOrCreate(app).createBroadcast("Small picture", "unlisted", "720p", null);
        // As soon as the broadcast exists, it is marked to answer with only a small thumbnail. The
        // wait below ends when lastBroadcastIdKey holds its id, and by then the broadcast must be
        // live.
        await(server, () -> {
            if (server.videos(OWNER).isEmpty()) return false;
            video = server.videos(OWNER).get(0);
            video.smallThumbnail = true;
            return true;
        });
        advanceUntil(() -> video.id.equals(PrefsUtil.getStringPref(app, YouTubeLiveManager.lastBroadcastIdKey)));
        synchronized (server) {
            assertEquals("live", video.lifeCycleStatus);
        }
    }

    @Test
    public void firstStartAsksForPermissionsAndOverlayAndTheNextPressCasts() throws InterruptedException {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // With all three permissions denied and overlay drawing off, the first press requests them
        // with code 113 and also opens the overlay settings screen for this package.
        shadowOf(app).denyPermissions(permissions);
        ShadowSettings.setCanDrawOverlays(false);
        ScreenCastActivity activity = Robolectric.buildActivity(ScreenCastActivity.class).setup().get();
        activity.findViewById(R.id.btn_go).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(113, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.pelrerel.cast", overlay.getDataString());
        // Audio denied while the other two are granted: the dialog shown carries the
        // audio_permission text.
        activity.onRequestPermissionsResult(113, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.audio_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(app).grantPermissions(permissions);
        ShadowSettings.setCanDrawOverlays(true);
        Thread.sleep(1001); // past the one-second debounce
        activity.findViewById(R.id.btn_go).performClick();
        // After granting everything, the next press casts: the activity finishes and the first
        // OWNER video goes live.
        await(server, () -> activity.isFinishing() && "live".equals(server.videos(OWNER).get(0).lifeCycleStatus));
    }

    @Test
    public void ineligibleChannelEndsInFailureToastWithNothingCreated() {
        // Each round breaks exactly one condition: a private channel, disallowed long uploads, or
        // live streaming turned off. Every round must end with the failure toast and no video on
        // the stub.
        for (int i = 0; i < 3; i++) {
            StubServer.Channel channel = server.channel(OWNER);
            channel.privacyStatus = i == 0 ? "private" : "public";
            channel.longUploadsStatus = i == 1 ? "disallowed" : "allowed";
            channel.livestreamingEnabled = i != 2;
            ScreenCastActivity activity = cast("Not allowed", R.id.rb_public);
            assertEquals(activity.getString(R.string.live_youtube_account_fail), ShadowToast.getTextOfLatestToast());
            assertTrue(server.videos(OWNER).isEmpty());
        }
    }

    @Test
    public void endButtonCompletesBroadcastAndRestoresPrivacyChosenAtCreation() {
        // The broadcast is created as unlisted and then set to public on the stub while live.
        // Completing it through btn_end sets the privacy back to unlisted and releases the
        // streamer.
        ScreenCastActivity activity = cast("To end", R.id.rb_unlisted);
        synchronized (server) {
            video.privacyStatus = "public"; // changed by the owner while live
        }
        activity.findViewById(R.id.btn_end).performClick();
        await(server, () -> "complete".equals(video.lifeCycleStatus));
        synchronized (server) {
            assertEquals("unlisted", video.privacyStatus);
        }
        assertTrue(service.streamer.released);
    }

    @Test
    public void liveChatReachesPopupWithPaidTextTypedMessageIsInsertedAndViewsRead() throws Exception {
        // A 20 ms polling interval from the stub makes chat messages arrive within a few steps.
        server.pollingIntervalMillis = 20;
        cast("Chat", R.id.rb_public);
        synchronized (server) {
            // These counts come back later in the log line views 7 / live 3.
            video.viewCount = 7;
            video.concurrentViewers = 3;
        }
        addAccount("viewer@example.com");
        // A second account inserts a super chat event straight through the YouTube client,
        // authorised with its bearer token, as a viewer would.
        String token = GoogleAuthUtil.getToken(app, "viewer@example.com", "oauth2:youtube");
        YouTube viewer = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer " + token)).setApplicationName("viewer").build();
        viewer.liveChatMessages().insert("snippet", new LiveChatMessage().setSnippet(new LiveChatMessageSnippet()
                .setLiveChatId(video.liveChatId).setType("superChatEvent")
                .setSuperChatDetails(new LiveChatSuperChatDetails().setAmountDisplayString("$5.00").setUserComment("Great show")))).execute();

        PopupChatLayout chat = openChat();
        RecyclerView list = chat.findViewById(R.id.list);
        await(server, () -> list.getChildCount() == 1);
        // A super chat row shows the user's comment and the amount on two lines, under the
        // viewer's name.
        assertEquals("Great show\n$5.00", row(list, 0, R.id.message_textview));
        assertEquals("viewer", row(list, 0, R.id.title_textview));

        EditText text = chat.findViewById(R.id.et_msg);
        text.setText("Thanks");
        // The typed message is inserted and comes back through polling as a second row, under the
        // owner's name.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(server, () -> list.getChildCount() == 2);
        assertEquals("Thanks", row(list, 1, R.id.message_textview));
        assertEquals("owner", row(list, 1, R.id.title_textview));
        await(server, () -> ShadowLog.getLogsForTag("cast").stream().anyMatch(log -> log.msg.equals("views 7 / live 3")));
    }

    @Test
    public void failedTestingTransitionIsRetriedEvery400msThenBroadcastGoesLive() {
        YouTubeLiveManager.getOrCreate(app).createBroadcast("Retry", "unlisted", "720p", null);
        String[] stream = {null};
        await(server, () -> { // bound, testing not asked yet: the stream goes away for a while
            List<StubServer.Video> videos = server.videos(OWNER);
            if (videos.isEmpty() || !"ready".equals(videos.get(0).lifeCycleStatus)) return false;
            video = videos.get(0);
            // The bound stream id is kept aside and then cleared, so each transition to testing
            // fails until it is put back.
            stream[0] = video.boundStreamId;
            video.boundStreamId = null;
            return true;
        });
        // Waits for at least three failed testing transitions, each logged under the tag jdoe,
        // while the broadcast stays ready.
        advanceUntil(() -> failedTestings() >= 3);
        synchronized (server) {
            assertEquals("ready", video.lifeCycleStatus);
            // Once the stream is bound again, the next retry succeeds and the broadcast goes live.
            video.boundStreamId = stream[0];
        }
        advanceUntil(() -> video.id.equals(PrefsUtil.getStringPref(app, YouTubeLiveManager.lastBroadcastIdKey)));
        synchronized (server) {
            assertEquals("live", video.lifeCycleStatus);
        }
    }

    /**
     * Counts the log lines under jdoe that report a testing transition answered with false.
     */
    static long failedTestings() {
        return ShadowLog.getLogsForTag("jdoe").stream().filter(log -> log.msg.equals("YoutubeBroadCastLiveTransition_testing=>false")).count();
    }

    /** Lets the main looper's clock run in 400 ms steps until done holds (for at most 10 s). */
    void advanceUntil(BooleanSupplier done) {
        // Up to 500 steps of 400 ms of looper time each, up to 200 s in all. The real 20 ms sleep
        // gives background threads time to get answers from the stub between steps. The final
        // assertion fails the test if done never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    PopupChatLayout openChat() {
        // Taps the c_2 window and presses btn_chat in the menu it opens. Returns null if no chat
        // window is shown afterwards.
        View icon = window(c_2.class);
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        window(PopupMenuLayout.class).findViewById(R.id.btn_chat).performClick();
        idle();
        return window(PopupChatLayout.class);
    }

    <T extends View> T window(Class<T> type) {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // Uses isInstance, so a subclass of the type also matches.
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    static void touch(View view, int action) {
        // Down time and event time are both 0, at point (10,10), for either action, so a DOWN
        // followed by an UP lands on the same spot.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /**
     * getChildAt counts the rows now laid out, not adapter positions, so position is the row's
     * place among the visible children.
     */
    static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
