/*
 * Robolectric tests of FacebookLiveManager against GraphServer. Each test sets the SDK's token
 * with start and user from FacebookTesting, gets the manager and calls it. It then runs the main
 * looper so the queued Graph responses reach the callbacks before the asserts. create and fetch
 * turn the callback calls into return values, and tearDown leaves the next test logged out with no
 * manager.
 */
package com.pelrerel.cast.live;

import static com.pelrerel.cast.live.FacebookTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphServer;
import com.facebook.HttpMethod;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.ui.FacebookLoginActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules FacebookLiveManager's jobs rest on: video id, comment cursor, declined permissions, missing state. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLiveManagerTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the static manager instance, the embed flag and the SDK token, which would
        // otherwise carry over into the next test.
        start(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a live video: {stream url, live video id, video id} as onCreated gives them. */
    static String[] create(FacebookLiveManager manager) throws Exception {
        final String[] out = new String[3];
        manager.createLiveVideo("title", "", "SELF", new FacebookLiveManager.LiveCreateCallback() {
            public void onCreated(String streamUrl, String liveVideoId, String videoId) {
                out[0] = streamUrl;
                out[1] = liveVideoId;
                out[2] = videoId;
            }

            public void onError(String message) {
                fail(message);
            }
        });
        // The Graph callback is delivered through the main looper; without idling, out would still
        // hold nulls here.
        idle();
        return out;
    }

    static JSONArray fetch(FacebookLiveManager manager) throws Exception {
        final JSONArray[] out = new JSONArray[1];
        manager.fetchComments(new FacebookLiveManager.CommentCallback() {
            public void onComments(JSONArray comments) {
                out[0] = comments;
            }

            public void onError(String message) {
                fail(message);
            }
        });
        idle();
        return out[0];
    }

    @Test
    public void videoIdComesFromEitherEmbedForm() throws Exception {
        AccessToken token = start(user("caster", PUBLISH, NONE));
        FacebookLiveManager manager = FacebookLiveManager.getInstance(app);
        // Runs once with each embed form the server can return; both must yield a video id that
        // comments can be posted to.
        for (boolean plugin : new boolean[] {false, true}) {
            GraphServer.pluginEmbed = plugin;
            String[] live = create(manager);
            // The video id reported by onCreated is also stored in prefs under lastBroadcastIdKey.
            assertEquals(live[2], PrefsUtil.getStringPref(app, FacebookLiveManager.lastBroadcastIdKey));
            // the id is the live video's own video: a comment posted to it is on the live video
            manager.postComment("embed form " + plugin);
            idle();
            // Reads the comments through the live video id, which shows the post made through the
            // stored video id landed on the live video.
            JSONArray comments = graph(token, "/" + live[1] + "/comments", null, null, HttpMethod.GET).getJSONArray("data");
            assertEquals("embed form " + plugin, comments.getJSONObject(0).getString("message"));
        }
    }

    @Test
    public void commentCursorGivesOnlyNewCommentsAndRestartsForANewLiveVideo() throws Exception {
        start(user("caster", PUBLISH, NONE));
        AccessToken viewer = user("viewer", NONE, NONE);
        FacebookLiveManager manager = FacebookLiveManager.getInstance(app);
        String videoId = create(manager)[2];
        // 27 comments come back as a first fetch of 25 and a second of the remaining 2 (c25 and
        // c26), so the cursor has to carry over between fetches.
        for (int i = 0; i < 27; i++) {
            comment(viewer, videoId, "c" + i);
        }
        assertEquals(25, fetch(manager).length());
        JSONArray rest = fetch(manager);
        assertEquals(2, rest.length());
        assertEquals("c25", rest.getJSONObject(0).getString("message"));
        // Nothing new since the cursor gives an empty array, not a repeat of older comments.
        assertEquals(0, fetch(manager).length());
        comment(viewer, videoId, "new");
        assertEquals("new", fetch(manager).getJSONObject(0).getString("message"));

        // Creating another live video starts the cursor over, so the first fetch returns the first
        // comment on the new video.
        videoId = create(manager)[2];
        comment(viewer, videoId, "first on the next");
        assertEquals("first on the next", fetch(manager).getJSONObject(0).getString("message"));
    }

    @Test
    public void declinedPermissionsLogOutOnlyWithLogoutOnDeclined() {
        // The user declined publish_video and was granted nothing, yet isLoggedIn is true until
        // init runs with true.
        start(user("decliner", NONE, PUBLISH));
        FacebookLiveManager manager = FacebookLiveManager.getInstance(app);
        assertTrue(manager.isLoggedIn());
        manager.init(app, true);
        assertFalse(manager.isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());

        // an expired token is dropped whatever the setting
        start(GraphServer.logIn("expired", null, PUBLISH, NONE, 0));
        assertFalse(FacebookLiveManager.getInstance(app).isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());

        // a login that declines, with logoutOnDeclined, ends as a cancel and logged out
        start(null);
        manager = FacebookLiveManager.getInstance(app);
        manager.init(app, true);
        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
        // Plays back the login screen's result: the user is decliner and publish_video is
        // declined.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(FacebookActivity.EXTRA_USER_ID, "decliner")
                .putStringArrayListExtra(FacebookActivity.EXTRA_DECLINED, new ArrayList<>(PUBLISH)));
        assertTrue(login.isFinishing());
        // With a declined permission the login ends like a cancel: the activity finishes without
        // RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(manager.isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void callsWithoutATokenOrALiveVideoFail() throws Exception {
        start(null);
        final FacebookLiveManager loggedOut = FacebookLiveManager.getInstance(app);
        // Logged out, these calls throw synchronously, so passing null callbacks is enough here.
        assertEquals("accessToken null", assertThrows(Exception.class, () -> loggedOut.createLiveVideo("t", "", "SELF", null)).getMessage());
        assertEquals("accessToken null", assertThrows(Exception.class, () -> loggedOut.fetchProfile(null)).getMessage());
        final String[] error = new String[1];
        // checkPublishPermission reports the missing token through onError instead, and does so at
        // once, since no idle runs before error is read.
        loggedOut.checkPublishPermission(new FacebookLiveManager.PermissionCallback() {
            public void onPermissions(ArrayList<String> permissions) {
                fail();
            }

            public void onError(String message) {
                error[0] = message;
            }
        });
        assertEquals("login err", error[0]);

        start(user("caster", PUBLISH, NONE));
        final FacebookLiveManager manager = FacebookLiveManager.getInstance(app);
        // With a token but no live video yet, fetching and posting comments throw on the missing
        // ids.
        assertEquals("LiveVideoId null", assertThrows(Exception.class, () -> manager.fetchComments(null)).getMessage());
        assertEquals("video_id null", assertThrows(Exception.class, () -> manager.postComment("hi")).getMessage());
        FacebookLiveManager.stopLiveStream();

        // logged out elsewhere: the SDK has no token, so the request itself fails
        AccessToken.setCurrentAccessToken(null);
        manager.fetchProfile(new FacebookLiveManager.ProfileCallback() {
            public void onProfile(UserProfile profile) {
                fail();
            }

            public void onError(String message) {
                error[0] = message;
            }
        });
        idle();
        // The SDK's error message is passed on prefixed with "getProfileInfo - ".
        assertEquals("getProfileInfo - An access token is required to request this resource", error[0]);
    }
}
