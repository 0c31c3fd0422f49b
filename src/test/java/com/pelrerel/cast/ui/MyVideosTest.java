/*
 * Exercises the my-videos screen against a stub YouTube server. The screen's pager holds two tabs,
 * VOD at child 0 and LIVE at child 1, and each tab holds a RecyclerView inside a
 * SwipeRefreshLayout. setUp gives each test a fresh server, registers the owner account and stores
 * it as the chosen account for the screen to read when it opens. Tests seed videos on the server,
 * open the screen, and then poll with await until the server state and the visible rows agree,
 * because loading and edits finish asynchronously. Rows are found by their title text, and menus
 * are driven through the most recent alert dialog.
 */
package com.pelrerel.cast.ui;

import static com.pelrerel.cast.YouTubeTesting.OWNER;
import static com.pelrerel.cast.YouTubeTesting.addAccount;
import static com.pelrerel.cast.YouTubeTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.stub.StubServer;
import com.pelrerel.cast.R;
import com.pelrerel.cast.Touch;
import com.pelrerel.cast.YouTubeTesting;
import com.pelrerel.cast.prefs.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {
    /**
     * Pager child indexes; they also index the rows of pageAndAll.
     */
    static final int VOD = 0, LIVE = 1;
    Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    MyVideoListActivity activity;

    @Before
    public void setUp() {
        server = YouTubeTesting.server();
        addAccount(OWNER);
        PrefsUtil.setStringPref(app, "account", OWNER);
    }

    /**
     * Replaces the activity field that list reads, so list only works after open has run.
     */
    RecyclerView open(int tab) {
        activity = Robolectric.buildActivity(MyVideoListActivity.class).setup().get();
        return list(tab);
    }

    RecyclerView list(int tab) {
        // Reaches a tab by pager child index, so it depends on both pages being attached as
        // children.
        return ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(tab).findViewById(R.id.list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row showing the title. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title_textview).equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Long-presses the row and picks the menu entry. */
    void menu(RecyclerView list, String title, int entry) {
        row(list, title).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    /**
     * Sends a down at y 10, moves to 100 and then 300, and lifts at 300: a 290 px downward drag at
     * x 50 with all event times 0. Each event is recycled after dispatch.
     */
    static void pull(View layout) {
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            MotionEvent event = MotionEvent.obtain(0, 0, step[0], 50, step[1], 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void eachTabPagesAtScrollEndStopsAtLastPageAndReloadsOnPull() {
        // Expected totals: VOD has 21 uploads plus the completed one, 22 in all, with 20 on its
        // first page. LIVE has 21 ready ones, with 19 on its first page because the completed one
        // is skipped there.
        for (int i = 0; i < 21; i++) {
            server.upload(OWNER, "Video " + i, "public");
            server.upload(OWNER, "Live " + i, "public").lifeCycleStatus = "ready";
        }
        server.upload(OWNER, "Over", "public").lifeCycleStatus = "complete"; // a VOD now, skipped on the LIVE tab
        open(VOD);
        int[][] pageAndAll = {{20, 22}, {19, 21}};
        for (int tab : new int[]{VOD, LIVE}) {
            RecyclerView list = list(tab);
            int page = pageAndAll[tab][0], all = pageAndAll[tab][1];
            // Waits for the first page only; scrolling to the end then has to fetch the rest.
            await(server, () -> list.getChildCount() == page);
            list.scrollBy(0, 100000);
            await(server, () -> list.getChildCount() == all);
            // An upload made after the last page has loaded belongs to the tab under test: a null
            // lifecycle for VOD, "live" for LIVE.
            server.upload(OWNER, "Late", "public").lifeCycleStatus = tab == VOD ? null : "live";
            // Scrolling back to the end must not start another fetch, because the screen has
            // already reached the last page.
            list.scrollBy(0, -100000);
            list.scrollBy(0, 100000);
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
            assertFalse(refresh.isRefreshing()); // no request past the last page
            list.scrollBy(0, -100000);
            // A pull reloads from the first page: the count drops back to one page and the late
            // upload comes first.
            pull(refresh);
            await(server, () -> list.getChildCount() == page);
            assertEquals("Late", text(list.getChildAt(0), R.id.title_textview));
        }
    }

    @Test
    public void vodMenuSetsEachPrivacyOrDeletesAndTapOpensLink() {
        StubServer.Video kept = server.upload(OWNER, "Kept", "public");
        StubServer.Video gone = server.upload(OWNER, "Gone", "public");
        RecyclerView list = open(VOD);
        await(server, () -> list.getChildCount() == 2);
        // Privacy values and menu entries are paired by index: entry 1 gives unlisted, 2 gives
        // private, 0 gives public, and entry 3 deletes.
        String[] privacy = {"unlisted", "private", "public"};
        int[] entry = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            menu(list, "Kept", entry[i]);
            String wanted = privacy[i];
            // Waits until both the server's record and the row's label show the new status.
            await(server, () -> wanted.equals(kept.privacyStatus) && wanted.equals(text(row(list, "Kept"), R.id.tv_public)));
        }
        menu(list, "Gone", 3);
        await(server, () -> server.video(gone.id) == null && list.getChildCount() == 1);

        // Touch.longPress sends real touch events, unlike performLongClick, so this checks that
        // the gesture does not also fire the row's click.
        Touch.longPress(row(list, "Kept"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertNull(shadowOf(app).getNextStartedActivity()); // a long press does not also open the video
        row(list, "Kept").performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link opens the video inside the owner channel's uploads playlist, using the
        // channel's uploads id as the server holds it.
        assertEquals("https://www.youtube.com/watch?v=" + kept.id + "&list=" + server.channel(OWNER).uploads, view.getDataString());
    }

    @Test
    public void liveTabLongPressCompletesLiveBroadcastAndDeletesOther() throws InterruptedException {
        StubServer.Video live = server.upload(OWNER, "On air", "public");
        live.lifeCycleStatus = "live";
        StubServer.Video ready = server.upload(OWNER, "Planned", "public");
        ready.lifeCycleStatus = "ready";
        RecyclerView list = open(LIVE);
        await(server, () -> list.getChildCount() == 2);
        // On the LIVE tab, entry 0 on a live broadcast marks it complete, and the broadcast then
        // leaves the list.
        menu(list, "On air", 0);
        await(server, () -> "complete".equals(live.lifeCycleStatus) && list.getChildCount() == 1);
        // Entry 0 on a ready broadcast deletes it instead.
        menu(list, "Planned", 0);
        // Polls for up to 500 rounds of 10 ms until the server has deleted it, then waits another
        // 200 ms. The test does not idle the main looper during this wait.
        for (int i = 0; i < 500 && server.video(ready.id) != null; i++) Thread.sleep(10);
        Thread.sleep(200);
        // The adapter still reports the deleted row here because no main-thread work has been run
        // in between; the await below then expects an empty list.
        assertEquals(1, list.getLayoutManager().getItemCount()); // the list the adapter reads changes on the main thread only
        await(server, () -> server.video(ready.id) == null && list.getChildCount() == 0);
    }

    @Test
    public void withoutAccountSettingsOpenAndScreenClosesUnlessOneComesBack() {
        PrefsUtil.setStringPref(app, "account", "");
        // Each pass reopens the screen with no account, which gives a toast and a settings screen
        // started for result.
        for (boolean signedIn : new boolean[]{false, true}) {
            MyVideoListActivity screen = Robolectric.buildActivity(MyVideoListActivity.class).setup().get();
            assertEquals(screen.getString(R.string.err_msg_profile_not), ShadowToast.getTextOfLatestToast());
            IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
            // The account stored before the result arrives decides the outcome. The result code is
            // canceled in both passes, so the code plays no part.
            PrefsUtil.setStringPref(app, "account", signedIn ? OWNER : "");
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertEquals(!signedIn, screen.isFinishing());
            // With an account back, both tab pages are built; without one, the screen finishes
            // with none.
            assertEquals(signedIn ? 2 : 0, ((ViewGroup) screen.findViewById(R.id.pager)).getChildCount());
        }
    }
}
