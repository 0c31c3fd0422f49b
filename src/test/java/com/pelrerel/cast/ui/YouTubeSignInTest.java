/*
 * Drives YouTube sign-in through real activities under Robolectric: SettingActivity starts
 * GoogleLoginActivity for a result, and that screen starts the account chooser or a consent
 * screen. Robolectric only records a started activity. Each test therefore builds the next screen
 * from its recorded intent and hands the result back with receiveResult. It then waits on the stub
 * YouTube server until the login screen finishes. The stored preferences are the shared state
 * checked afterwards, along with the settings views that show them. launchSettings must run before
 * checked() or label(), since it fills the settings and youtube fields.
 */
package com.pelrerel.cast.ui;

import static com.pelrerel.cast.YouTubeTesting.OWNER;
import static com.pelrerel.cast.YouTubeTesting.addAccount;
import static com.pelrerel.cast.YouTubeTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.AccountChooserActivity;
import com.google.stub.StubServer;
import com.pelrerel.cast.R;
import com.pelrerel.cast.YouTubeTesting;
import com.pelrerel.cast.custom.MagicButton;
import com.pelrerel.cast.prefs.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouTubeSignInTest {
    Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    SettingActivity settings;
    MagicButton youtube;

    @Before
    public void setUp() {
        // A fresh stub server before each test; await(server, ...) below is given it so it can
        // serve requests while the condition is polled.
        server = YouTubeTesting.server();
        // Granted up front so the code that reads device accounts is allowed to run.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Settings as launched; returns the login screen it started, if any. */
    IntentForResult launchSettings() {
        // setup() takes the activity through create, start and resume, so its views exist and any
        // login it starts on launch has been recorded.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Lets the work the activity posted while starting run, so a login it starts on its own is
        // already recorded when read below.
        YouTubeTesting.idle();
        youtube = settings.findViewById(R.id.magic_button_youtube);
        // Null when settings started nothing; with an account already stored, settings starts the
        // login screen itself, as the third test relies on.
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    boolean checked(int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    String label() {
        // The button's first child holds the account name; the third test reads the second child
        // for the login text.
        return ((TextView) youtube.getChildAt(0)).getText().toString();
    }

    @Test
    public void signInStoresAccountProfileAndChannelFlagsThatSettingsShowsAndLogoutClears() {
        StubServer.Channel channel = server.channel(OWNER);
        // A channel that disallows long uploads should leave permission_video_long unset while the
        // other channel flags get set.
        channel.longUploadsStatus = "disallowed";
        addAccount(OWNER, "Owner Name", "https://example.com/owner.png");
        // With no stored account, opening settings starts no login screen.
        assertNull(launchSettings());
        youtube.performClick();
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The login screen is built from the very intent settings started, so it sees whatever
        // extras settings put there.
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class, started.intent).setup().get();
        IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        Activity accounts = Robolectric.buildActivity(AccountChooserActivity.class, chooser.intent).setup().get();
        ((ListView) ((ViewGroup) accounts.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // The chooser's result code and data are passed back by hand, as the system would on a
        // device.
        shadowOf(login).receiveResult(chooser.intent, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
        await(server, login::isFinishing);
        // Settings is given a cancelled result with no data, so the name and boxes checked below
        // must come from the stored preferences rather than from the result.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertEquals(OWNER, PrefsUtil.getStringPref(app, "account"));
        assertEquals("Owner Name", PrefsUtil.getStringPref(app, "permission_name"));
        assertEquals(channel.thumbnailUrl, PrefsUtil.getStringPref(app, "permission_thumnail"));
        assertTrue(PrefsUtil.isFlagSet(app, "permission_stream") && PrefsUtil.isFlagSet(app, "permission_channel")
                && PrefsUtil.isFlagSet(app, "permission_channel_public"));
        assertFalse(PrefsUtil.isFlagSet(app, "permission_video_long"));
        assertEquals(OWNER, label());
        assertEquals("Owner Name", ((TextView) settings.findViewById(R.id.tv_profile_name)).getText().toString());
        assertTrue(checked(R.id.cb_channel) && checked(R.id.cb_channel_public) && checked(R.id.cb_stream));
        assertFalse(checked(R.id.cb_video_long));

        // A second click while signed in logs out: the account becomes empty, the label and
        // channel boxes clear, and a logout toast shows.
        youtube.performClick();
        assertEquals("", PrefsUtil.getStringPref(app, "account"));
        assertEquals("", label());
        assertFalse(checked(R.id.cb_channel) || checked(R.id.cb_channel_public) || checked(R.id.cb_stream));
        assertEquals(settings.getString(R.string.setting_youtube_account_logout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountAwaitingConsentIsKeptThroughTheConsentScreenThenChecked() {
        addAccount(OWNER);
        Account account = new Account(OWNER, "com.google");
        // Marking the account's user data as needing consent makes the login screen start the
        // consent screen, as the action assertion below checks.
        AccountManager.get(app).setUserData(account, "consent", "required");
        PrefsUtil.setStringPref(app, "account", OWNER);
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        // A one-element array so the lambda can store the intent it finds.
        IntentForResult[] consent = {null};
        await(server, () -> (consent[0] = shadowOf(login).getNextStartedActivityForResult()) != null);
        assertEquals("com.google.android.gms.auth.CONSENT", consent[0].intent.getAction());

        AccountManager.get(app).setUserData(account, "consent", null); // the user allows the app
        // The result names the account under "authAccount", the key the account manager uses for
        // account names.
        shadowOf(login).receiveResult(consent[0].intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", OWNER));
        await(server, login::isFinishing);
        assertEquals(OWNER, PrefsUtil.getStringPref(app, "account"));
        assertTrue(PrefsUtil.isFlagSet(app, "permission_stream"));
    }

    @Test
    public void failedChannelCheckOfStoredAccountClearsItAndSaysSo() {
        PrefsUtil.setStringPref(app, "account", "gone@example.com"); // no longer on the device
        // With an account stored, settings starts the login screen on launch, so started is not
        // null here.
        IntentForResult started = launchSettings();
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class, started.intent).setup().get();
        await(server, login::isFinishing);
        // Lets the toast the failed check posts reach the shadow before it is read.
        YouTubeTesting.idle();
        assertEquals(settings.getString(R.string.wait_action), ShadowToast.getTextOfLatestToast());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", PrefsUtil.getStringPref(app, "account"));
        // After the account is cleared, the button's second child shows the login text again.
        assertEquals(settings.getString(R.string.magic_button_login), ((TextView) youtube.getChildAt(1)).getText().toString());
    }
}
