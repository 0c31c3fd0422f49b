/*
 * Runs Facebook casts through ScreenCastActivity against the Graph API stub provided by
 * FacebookTesting. In that stub, start picks the user whose token the app will use, graph reads
 * objects back, and comment posts as another user. Each test picks rb_facebook and an audience and
 * presses btn_go. It then checks what the stub holds and what the bound recorder service streams.
 * Setup hands the created service's binder to the shadow application and grants the runtime and
 * overlay permissions, so pressing start goes straight to casting with no prompts.
 */
package com.pelrerel.cast.service;

import static com.pelrerel.cast.live.FacebookTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.HttpMethod;
import com.pelrerel.cast.R;
import com.pelrerel.cast.live.FacebookLiveManager;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.ui.CastEndActivity;
import com.pelrerel.cast.ui.FacebookLoginActivity;
import com.pelrerel.cast.ui.ScreenCastActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Casting to Facebook from ScreenCastActivity through the bound recorder service: start, chat, end. */
@RunWith(RobolectricTestRunner.class)
public class FacebookCastTest {
    Application app;
    ScreenKSYRecoderService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ScreenKSYRecoderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenKSYRecoderService.class), service.onBind(null));
        // With every permission and overlay drawing granted, btn_go skips both the permission
        // request and the overlay settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Passing null leaves no user for the next test to inherit.
        start(null);
    }

    /** Picks Facebook and the audience, types a title and presses start. */
    ScreenCastActivity startCast(int audience) {
        // The first radio button picks the platform and the second the audience, given by its view
        // id.
        ScreenCastActivity activity = Robolectric.buildActivity(ScreenCastActivity.class).setup().get();
        ((RadioButton) activity.findViewById(R.id.rb_facebook)).setChecked(true);
        ((RadioButton) activity.findViewById(audience)).setChecked(true);
        ((EditText) activity.findViewById(R.id.et_title)).setText("My cast");
        activity.findViewById(R.id.btn_go).performClick();
        // The idle runs the posted steps that follow the button press.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Takes the part of the streamer URL between /rtmp/ and the query string; for example,
     * .../rtmp/123?s=x gives 123.
     */
    String liveVideoIdStreamed() {
        return service.streamer.url.split("/rtmp/")[1].split("\\?")[0];
    }

    @Test
    public void castCreatesTheLiveVideoStreamsToItAndShowsItsLink() throws Exception {
        AccessToken token = start(user("caster", PUBLISH, NONE));
        ScreenCastActivity activity = startCast(R.id.rb_friend);

        // The streamer is streaming, and the stub reports the live video as LIVE with the typed
        // title.
        assertTrue(service.streamer.streaming);
        JSONObject live = graph(token, "/" + liveVideoIdStreamed(), "fields", "status,title,embed_html", HttpMethod.GET);
        assertEquals("LIVE", live.getString("status"));
        assertEquals("My cast", live.getString("title"));
        // The id kept under lastBroadcastIdKey is the video id found in the live video's
        // embed_html. The page button shows the embed link built from that id, and the activity
        // then finishes.
        String videoId = PrefsUtil.getStringPref(app, FacebookLiveManager.lastBroadcastIdKey);
        assertTrue(live.getString("embed_html").contains("video_id=" + videoId + "\""));
        assertEquals("https://www.facebook.com/video/embed?video_id=" + videoId, ((TextView) activity.findViewById(R.id.btn_page)).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void castFailuresShowTheirToastAndStartNothing() {
        // With no user, the start shows the err_msg_profile_not toast and opens
        // FacebookLoginActivity.
        start(null);
        ScreenCastActivity activity = startCast(R.id.rb_self);
        assertEquals(app.getString(R.string.err_msg_profile_not), ShadowToast.getTextOfLatestToast());
        assertEquals(FacebookLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With a user lacking the permission needed to publish, creating the live video fails. The
        // Graph error text appears after the err:setCreateLive prefix, no streamer is built and
        // the activity stays open.
        start(user("caster", NONE, PUBLISH));
        activity = startCast(R.id.rb_self);
        assertEquals("err:setCreateLive - Requires the publish_video permission", ShadowToast.getTextOfLatestToast());
        assertNull(service.streamer);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void commentsReachTheChatPopupOnceAndTypedMessagesArePosted() throws Exception {
        start(user("caster", PUBLISH, NONE));
        startCast(R.id.rb_all);
        String videoId = PrefsUtil.getStringPref(app, FacebookLiveManager.lastBroadcastIdKey);
        AccessToken viewer = user("viewer", NONE, NONE);
        comment(viewer, videoId, "hello");
        // One second of clock lets polling pick up the first comment before the chat popup is
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        service.overlay.performClick();
        service.overlay.menuLayout.findViewById(R.id.btn_chat).performClick();
        PopupChatLayout chat = service.overlay.chatLayout;
        RecyclerView list = chat.findViewById(R.id.list);
        comment(viewer, videoId, "again");
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Exactly two rows after the second comment, so the comment fetched before the popup
        // opened is not shown twice. Each row carries the message and the author's name.
        assertEquals(2, list.getChildCount());
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.message_textview)).getText().toString());
        assertEquals("Name of viewer", ((TextView) list.getChildAt(1).findViewById(R.id.title_textview)).getText().toString());

        ((EditText) chat.findViewById(R.id.et_msg)).setText("thanks");
        // Sending posts the typed text as a comment by the caster, third after the viewer's two.
        chat.findViewById(R.id.iv_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray comments = graph(viewer, "/" + videoId + "/comments", null, null, HttpMethod.GET).getJSONArray("data");
        assertEquals("thanks", comments.getJSONObject(2).getString("message"));
        assertEquals("caster", comments.getJSONObject(2).getJSONObject("from").getString("id"));
    }

    @Test
    public void endingTheCastEndsTheLiveVideoAndStopsPolling() throws Exception {
        AccessToken token = start(user("caster", PUBLISH, NONE));
        startCast(R.id.rb_self);
        String liveId = liveVideoIdStreamed();
        service.overlay.performClick();
        service.overlay.menuLayout.findViewById(R.id.btn_end).performClick();
        Intent end = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(CastEndActivity.class, end).setup();
        // Five seconds of clock let the end complete: the live video turns to VOD. A next task
        // time of zero means nothing is left queued on the main looper, so polling has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        assertEquals("VOD", graph(token, "/" + liveId, "fields", "status", HttpMethod.GET).getString("status"));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
