/*
 * Drives the settings screen's Facebook button under Robolectric and checks what the button and
 * the publish checkbox show after each kind of login answer. A login runs from settings to
 * FacebookLoginActivity to the SDK's FacebookActivity. The test feeds FacebookActivity's result
 * into the login screen, passes the login screen's result code back to settings, and then drains
 * the main looper so settings redraws. The FacebookTesting helper start(null) is called before
 * each test opens settings and again after each test, so every test begins logged out.
 */
package com.pelrerel.cast.ui;

import static com.pelrerel.cast.live.FacebookTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.pelrerel.cast.R;
import com.pelrerel.cast.custom.MagicButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Facebook login and logout from the settings screen, through FacebookLoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /**
     * Runs the same start(null) that openSettings runs before it expects the logged-out label, so
     * a login made by one test does not carry into the next.
     */
    @After
    public void tearDown() {
        start(null);
    }

    /**
     * Joins the button's first two child TextViews with a bar. A logged-out button has an empty
     * first part, so its string starts with the bar. A logged-in one gives the id and name on two
     * lines, then the bar, then the logout label.
     */
    static String words(MagicButton button) {
        return ((TextView) button.getChildAt(0)).getText() + "|" + ((TextView) button.getChildAt(1)).getText();
    }

    /** Presses Settings' Facebook button and answers the Facebook login screen with the result. */
    static void logInFromSettings(SettingActivity settings, int resultCode, Intent loginResult) {
        MagicButton button = settings.findViewById(R.id.magic_button_facebook);
        button.performClick();
        // The click must start FacebookLoginActivity. Building that activity from this intent runs
        // the login screen's own setup.
        Intent toLogin = shadowOf(settings).getNextStartedActivity();
        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class, toLogin).setup().get();
        // Setting up the login screen must hand off to the SDK's FacebookActivity straight away.
        Intent toFacebook = shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), toFacebook.getComponent().getClassName());
        // The result code and extras are delivered exactly as the caller gives them;
        // RESULT_CANCELED with null data models the user backing out.
        shadowOf(login).receiveResult(toFacebook, resultCode, loginResult);
        // Every answer, including a cancel or an error, must leave the login screen finishing.
        assertTrue(login.isFinishing());
        // Only the result code is passed on, with null data, so the id and name that settings
        // shows afterwards cannot come from this intent.
        shadowOf(settings).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        // Runs the posted main-thread work so the button labels are up to date before the callers
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings logged out. */
    static SettingActivity openSettings() {
        start(null);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A logged-out button: empty first part, login label second.
        assertEquals("|" + settings.getString(R.string.magic_button_login), words(settings.findViewById(R.id.magic_button_facebook)));
        return settings;
    }

    @Test
    public void loginShowsTheUserAndPermissionThenLogoutClearsThem() {
        SettingActivity settings = openSettings();
        MagicButton button = settings.findViewById(R.id.magic_button_facebook);
        CheckBox publish = settings.findViewById(R.id.cb_facebook_permission);
        String loggedOut = "|" + settings.getString(R.string.magic_button_login);

        // An OK answer with an id and a name: the first part shows both on two lines, and publish
        // is checked because nothing was declined.
        logInFromSettings(settings, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "4711")
                .putExtra(FacebookActivity.EXTRA_USER_NAME, "Ann Lee"));
        assertEquals("4711\nAnn Lee|" + settings.getString(R.string.magic_button_logout), words(button));
        assertTrue(publish.isChecked());

        // A second press on the logged-in button logs out: the current token is cleared and both
        // views return to the logged-out state.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(loggedOut, words(button));
        assertFalse(publish.isChecked());
    }

    @Test
    public void cancelErrorAndDeclinedPublishEachShowTheirState() {
        SettingActivity settings = openSettings();
        MagicButton button = settings.findViewById(R.id.magic_button_facebook);
        CheckBox publish = settings.findViewById(R.id.cb_facebook_permission);
        String loggedOut = "|" + settings.getString(R.string.magic_button_login);

        // A cancel changes nothing: the button stays logged out.
        logInFromSettings(settings, Activity.RESULT_CANCELED, null);
        assertEquals(loggedOut, words(button));
        // An OK code whose data carries only an error counts as a failed login: a toast, no token,
        // and the logged-out label.
        logInFromSettings(settings, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "network"));
        assertEquals(settings.getString(R.string.fb_login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(loggedOut, words(button));
        assertNull(AccessToken.getCurrentAccessToken());

        // a login that declines publish_video is a login without the publish permission
        logInFromSettings(settings, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "4712")
                .putStringArrayListExtra(FacebookActivity.EXTRA_DECLINED, new ArrayList<>(PUBLISH)));
        // With an id but no name, the first part is the id followed by an empty second line.
        assertEquals("4712\n|" + settings.getString(R.string.magic_button_logout), words(button));
        assertFalse(publish.isChecked());
    }
}
