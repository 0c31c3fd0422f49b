package com.pelrerel.cast.live;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.GraphServer;
import com.facebook.HttpMethod;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;

/** Shared steps of the Facebook tests: a fresh app state, a login as the SDK keeps it, Graph calls. */
public class FacebookTesting {
    public static final Set<String> NONE = Collections.emptySet(), PUBLISH = Collections.singleton("publish_video");

    /** A login of the user, as the Facebook login screen makes it. */
    public static AccessToken user(String userId, Set<String> granted, Set<String> declined) {
        // Expiry 3600 keeps the login valid throughout a test; 0 gives an expired one.
        return GraphServer.logIn(userId, "Name of " + userId, granted, declined, 3600);
    }

    /** The app starts with no manager while the SDK holds the token (null: logged out). */
    public static AccessToken start(AccessToken token) {
        // Clearing the singleton makes the next getInstance build a manager that reads the token
        // again.
        FacebookLiveManager.instance = null;
        // Goes back to the default embed form, so a test that switched it leaves nothing behind.
        GraphServer.pluginEmbed = false;
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    /** A Graph call as another client (a viewer, or the test looking at the server) makes it. */
    public static JSONObject graph(AccessToken token, String path, String key, String value, HttpMethod method) {
        final GraphResponse[] out = new GraphResponse[1];
        Bundle params = new Bundle();
        if (key != null) {
            params.putString(key, value);
        }
        new GraphRequest(token, path, params, method, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                out[0] = response;
            }
        }).executeAsync();
        // executeAsync completes through the main looper, so out[0] stays null until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Any Graph error fails the call, with the raw response as the message.
        assertNull(out[0].getRawResponse(), out[0].getError());
        return out[0].getJSONObject();
    }

    public static void comment(AccessToken from, String videoId, String message) {
        graph(from, "/" + videoId + "/comments", "message", message, HttpMethod.POST);
    }
}
