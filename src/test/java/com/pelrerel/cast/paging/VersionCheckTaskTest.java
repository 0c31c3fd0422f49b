package com.pelrerel.cast.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.stub.StubServer;
import com.pelrerel.cast.R;
import com.pelrerel.cast.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The launcher's store version check; the app is version 1.0.0 (the manifest's versionName). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {

    /** Starts the launcher with the store listing the version (null: not listed); returns the dialog shown, if any. */
    static AlertDialog launch(String published, MainActivity[] started) throws Exception {
        // The stub server is shared across launches, so it is reset first; otherwise a version
        // published by an earlier launch would still be listed.
        StubServer server = StubServer.get();
        server.reset();
        if (published != null) server.publish("com.pelrerel.cast", published);
        return check(() -> started[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Runs start, with tasks on a thread of their own, until they are done; returns the dialog shown, if any. */
    static AlertDialog check(Runnable start) throws Exception {
        // Background work runs on an executor the test owns, so the test can wait until that work
        // has ended.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowAlertDialog.reset();
        start.run();
        // After shutdown the executor accepts no new work, so start must queue every task before
        // this point.
        background.shutdown();
        assertTrue(background.awaitTermination(30, TimeUnit.SECONDS));
        // Results posted back to the main thread run only when the main looper idles, so any
        // dialog appears only after this.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so only one that is still showing counts as
        // shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void launcherOffersTheUpdateWhenTheStoreListsANewerVersion() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        AlertDialog dialog = launch("1.0.1", activity);
        assertEquals(activity[0].getString(R.string.new_vertion), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelrerel.cast", store.getDataString());
    }

    @Test
    public void onlyAStrictlyNewerListedVersionOffersTheUpdate() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        assertNull(launch("1.0.0", activity));
        assertNull(launch("0.9.9", activity));
        assertNull(launch(null, activity));
        // A two-digit patch number is newer too: 1.0.10 against the app's 1.0.0.
        assertTrue(launch("1.0.10", activity) != null);
    }

    /** The task's own arguments are unused: executed with none, it checks just the same. */
    @Test
    public void taskExecutedWithoutArgumentsStillChecks() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        // This launch supplies the activity the task below is built with; its own dialog is
        // dismissed so it cannot count for the second check.
        launch("1.0.1", activity).dismiss();
        assertTrue(check(() -> new VersionCheckTask("1.0.0", activity[0]).execute()) != null);
    }
}
