/*
 * Robolectric tests that drive PermissionUtils on a real ScreenCastActivity and record the
 * callbacks, in order, in calls. The callback's rationale runs the request straight away. Each
 * test can then push a permission through request, denial, grant or a settings screen while
 * checking the request codes and intents that get started.
 */
package com.pelrerel.cast.paging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.pelrerel.cast.ui.ScreenCastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** PermissionUtils on the cast screen: a rationale runnable that asks, the overlay and app settings screens, grants below M. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * JUnit creates these fields for each test, so every test starts with a fresh activity and an
     * empty calls list.
     */
    ScreenCastActivity activity = Robolectric.buildActivity(ScreenCastActivity.class).setup().get();
    List<String> calls = new ArrayList<>();

    /** Shows the rationale by running its request at once, as the app would on the user's OK. */
    PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
        // The request runs synchronously, so the permission request is already recorded when
        // requestPermission returns.
        public void onShowRationale(Runnable request) {
            calls.add("rationale");
            request.run();
        }

        public void onPermissionGranted() {
            calls.add("granted");
        }
    };

    @Test
    public void deniedAudioIsAskedThroughRationaleThenSentToAppSettings() {
        PermissionUtils.requestPermission(activity, AUDIO, 113, callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(113, asked.requestCode);
        assertArrayEquals(new String[]{AUDIO}, asked.requestedPermissions);
        // Robolectric also records the system permission dialog as an activity started for result
        // with the same code.
        assertEquals(113, shadowOf(activity).getNextStartedActivityForResult().requestCode); // the system's permission dialog
        // Delivering the denial brings up an alert whose positive button leads to the app settings
        // screen.
        activity.onRequestPermissionsResult(113, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen uses code 114, not the 113 passed in.
        assertEquals(114, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.pelrerel.cast", settings.intent.getDataString());
        // Exactly these two flags, so the settings screen keeps no back-stack entry and stays out
        // of recents.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, settings.intent.getFlags());
        assertFalse(PermissionUtils.hasPermission(activity, AUDIO));

        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        PermissionUtils.requestPermission(activity, AUDIO, 113, callback);
        // The denied first pass added nothing to calls; after the grant, the second request goes
        // through the rationale and then reports granted.
        assertEquals(List.of("rationale", "granted"), calls);
        assertTrue(PermissionUtils.hasPermission(activity, AUDIO));
    }

    @Test
    public void overlayIsAskedOnItsSettingsScreenAndGrantedWhenAllowedOrBelowM() {
        ShadowSettings.setCanDrawOverlays(false);
        // While the overlay is not allowed, the overlay settings screen is started with the
        // caller's code 7 and nothing is added to calls.
        PermissionUtils.requestOverlayPermission(activity, 7, callback);
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:com.pelrerel.cast", overlay.intent.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        PermissionUtils.requestOverlayPermission(activity, 7, callback);
        // Once the overlay is allowed, a second request goes through the rationale and reports
        // granted.
        assertEquals(List.of("rationale", "granted"), calls);

        ShadowSettings.setCanDrawOverlays(false);
        int sdk = Build.VERSION.SDK_INT;
        // Below M (API 22) the overlay counts as granted even though canDrawOverlays is false;
        // SDK_INT is restored in finally so later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            PermissionUtils.requestOverlayPermission(activity, 7, callback);
            // Below M, hasPermission also reports audio as granted, though this test made no
            // runtime grant.
            assertTrue(PermissionUtils.hasPermission(activity, AUDIO));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of("rationale", "granted", "granted"), calls);
        // Apart from the one already taken, no screen was started for the granted request or the
        // one below M.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
