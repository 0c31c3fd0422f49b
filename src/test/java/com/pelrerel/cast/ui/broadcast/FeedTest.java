/*
 * Exercises the shared feed kept under "feed" in the Firebase database. One test checks the entry
 * a YouTube cast writes once live. The others check how MainActivity lists entries: newest first,
 * paged, reloaded by a pull, opened on tap, and removable only by their owner. setUp empties the
 * feed, adds ME as a device account and stores it as the signed-in account, so ME owns any entry
 * added with that mail. Helpers write entries as a cast would, read the whole feed back, and
 * collect the shown titles. Images come from a small local web server and are drawn into real
 * bitmaps to check their colour.
 */
package com.pelrerel.cast.ui.broadcast;

import static com.pelrerel.cast.YouTubeTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.stub.StubServer;
import com.pelrerel.cast.R;
import com.pelrerel.cast.Touch;
import com.pelrerel.cast.YouTubeTesting;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.service.ScreenKSYRecoderService;
import com.pelrerel.cast.ui.MainActivity;
import com.pelrerel.cast.ui.ScreenCastActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The feed: the entry a YouTube cast writes, and the launcher's list of entries (images drawn for real). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {
    /**
     * ME is the signed-in account; entries with OTHER's mail belong to someone else.
     */
    static final String ME = "caster@gmail.com", OTHER = "other@gmail.com";
    /**
     * T0 is a fixed epoch time in milliseconds; entry times are T0 plus whole minutes, so a bigger
     * minute means a newer entry.
     */
    static final long T0 = 1600000000000L, MINUTE = 60000;
    Application app;
    StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = YouTubeTesting.server(); // also answers the launcher's version check: not listed
        // Clears the feed so each test counts only the entries it adds.
        FirebaseDatabase.getInstance().getReference().child("feed").removeValue();
        YouTubeTesting.addAccount(ME);
        PrefsUtil.setStringPref(app, "account", ME);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> feed() {
        // A one-element array lets the listener hand the snapshot value out of the callback.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference().child("feed").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the pending database callback so out[0] is filled before it is read.
        idle();
        // An empty feed reads as null and becomes an empty map; otherwise the value is a map from
        // each pushed key to its entry map.
        return out[0] == null ? new HashMap<String, Object>() : (Map<String, Object>) out[0];
    }

    /** An entry as a cast writes it; minute 0 leaves out the time; the title is "t" + minute. */
    static void add(int minute, String mail, String img, String pImg) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("title", "t" + minute);
        entry.put("text", "text " + minute);
        entry.put("mail", mail);
        entry.put("link_url", "https://www.youtube.com/watch?v=v" + minute);
        entry.put("img", img);
        entry.put("pImg", pImg);
        // minute * MINUTE is long arithmetic because MINUTE is long, so minute -1 gives T0 -
        // 60000, older than every other entry.
        if (minute != 0) entry.put("time", T0 + minute * MINUTE);
        // push() gives each entry a new key, so entries with equal titles never overwrite each
        // other.
        FirebaseDatabase.getInstance().getReference().child("feed").push().setValue(entry);
    }

    static void addAll(int from, int to) {
        for (int minute = from; minute <= to; minute++) add(minute, OTHER, null, null);
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the rows laid out as children, in screen order, so the result is what the
        // list currently shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_textview)).getText().toString());
        }
        return titles;
    }

    /** "t" + minute for the minutes from..to, newest first. */
    static List<String> expected(int from, int to) {
        List<String> titles = new ArrayList<>();
        // Counts down, so expected(25, 6) is t25, t24, ... t6: twenty titles.
        for (int minute = from; minute >= to; minute--) titles.add("t" + minute);
        return titles;
    }

    static void scrollToEnd(RecyclerView list) {
        // A scroll far past any content reaches the bottom; idle() then lets the next page load
        // and lay out.
        list.scrollBy(0, 1000000);
        idle();
    }

    static int centerPixel(ImageView view) {
        Drawable d = view.getDrawable();
        // Zero when no image is set yet, which never equals RED or BLUE, so the polling loop keeps
        // waiting.
        if (d == null) return 0;
        // The drawable is drawn at its own size and only the centre pixel is read, so any border
        // or scaling at the edges does not matter.
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        d.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A web server on this machine with one plain image of the colour per path. */
    static HttpServer imageHost(final Map<String, Integer> colors) throws Exception {
        // Port 0 lets the system pick a free port, read back with getAddress(); a backlog of 0
        // uses the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final Map<String, byte[]> images = new HashMap<>();
        for (Map.Entry<String, Integer> e : colors.entrySet()) {
            // Each image is a 40x30 bitmap filled with one colour and stored as PNG bytes keyed by
            // its path, such as "/thumb".
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(e.getValue());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            images.put(e.getKey(), png.toByteArray());
        }
        web.createContext("/", exchange -> {
            byte[] body = images.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        return web;
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // One event at x 100 and the given y, with down time and event time both now and no meta
        // state.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain() are pooled, so each is recycled once dispatched.
        event.recycle();
    }

    @Test
    public void youTubeCastThatGoesLiveWritesItsFeedEntry() throws Exception {
        // These profile values are expected to be copied into the entry as pImg and userName.
        PrefsUtil.setStringPref(app, "permission_thumnail", "https://lh3.googleusercontent.com/caster.jpg");
        PrefsUtil.setStringPref(app, "permission_name", "Caster");
        ScreenKSYRecoderService service = Robolectric.buildService(ScreenKSYRecoderService.class).create().get();
        // Registers the created service's binder so the activity's bindService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenKSYRecoderService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        ScreenCastActivity activity = Robolectric.buildActivity(ScreenCastActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_title)).setText("My cast");
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.btn_go).performClick();
        // Polls for up to 6000 rounds of 10 ms, about a minute, running queued work each round
        // until the activity finishes.
        for (int i = 0; i < 6000 && !activity.isFinishing(); i++) { // live, then the screen closes
            Thread.sleep(10);
            idle();
        }

        // The stub server's first video for ME is the broadcast the cast created; the entry must
        // carry its chat id, id and watch link.
        StubServer.Video live = server.videos(ME).get(0);
        assertEquals("live", live.lifeCycleStatus);
        Map<String, Object> feed = feed();
        assertEquals(1, feed.size());
        Map<?, ?> entry = (Map<?, ?>) feed.values().iterator().next();
        assertEquals(live.liveChatId, entry.get("chatid"));
        assertEquals(live.id, entry.get("bid"));
        assertTrue(((String) entry.get("img")).startsWith(StubServer.API + "stub/thumbnails/" + live.id + "/"));
        assertEquals("My cast", entry.get("title"));
        assertEquals("My cast", entry.get("text"));
        assertEquals(ME, entry.get("mail"));
        assertEquals("https://www.youtube.com/watch?v=" + live.id, entry.get("link_url"));
        long time = (Long) entry.get("time");
        // The entry's time must fall between the click and now, so it is taken when the cast
        // writes it.
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals("https://lh3.googleusercontent.com/caster.jpg", entry.get("pImg"));
        assertEquals("Caster", entry.get("userName"));
    }

    @Test
    public void launcherFeedShowsNewestFirstPagesOnScrollReloadsOnPullAndOpensTheLink() throws Exception {
        Map<String, Integer> colors = new HashMap<>();
        colors.put("/thumb", Color.RED);
        colors.put("/face", Color.BLUE);
        HttpServer images = imageHost(colors);
        // Image links point at the local server through its chosen port.
        String web = "http://127.0.0.1:" + images.getAddress().getPort();
        addAll(1, 24);
        add(25, OTHER, web + "/thumb", web + "/face");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        idle();
        // Of 25 entries only the newest twenty, t25 to t6, are shown at first.
        assertEquals(expected(25, 6), titles(list));

        // Row 0 is t25, the one entry with images.
        View row = list.getChildAt(0);
        ImageView thumbnail = row.findViewById(R.id.iv_icon), profile = row.findViewById(R.id.iv_profile);
        // Images load in the background, so this polls for up to 3000 rounds of 10 ms until both
        // centres show the served colours.
        for (int i = 0; i < 3000 && (centerPixel(thumbnail) != Color.RED || centerPixel(profile) != Color.BLUE); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Color.RED, centerPixel(thumbnail));
        assertEquals(Color.BLUE, centerPixel(profile));
        // The server is stopped only once both images have been drawn.
        images.stop(0);
        assertEquals("text 25", ((TextView) row.findViewById(R.id.message_textview)).getText().toString());
        // The expected time is formatted the same way, in the default time zone, so the check
        // holds wherever it runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(T0 + 25 * MINUTE)),
                ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        row.performClick();
        // A tap opens the entry's link_url with ACTION_VIEW.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.youtube.com/watch?v=v25", open.getDataString());

        scrollToEnd(list);
        // Scrolling to the end loads the remaining five, so all 25 show.
        assertEquals(expected(25, 1), titles(list));

        // Added after the list loaded, so only a reload can show t26.
        add(26, OTHER, null, null);
        list.scrollTo(0, 0);
        View swipe = activity.findViewById(R.id.swipelayout);
        // A press near the top dragged 390 pixels down and released is a pull on the swipe layout,
        // which reloads the feed.
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        touch(swipe, MotionEvent.ACTION_MOVE, 100);
        touch(swipe, MotionEvent.ACTION_MOVE, 400);
        touch(swipe, MotionEvent.ACTION_UP, 400);
        idle();
        // The reload shows the twenty newest again, t26 to t7, replacing the 25 rows shown before
        // rather than adding to them.
        assertEquals(expected(26, 7), titles(list));
    }

    @Test
    public void pagesContinueBelowTheOldestShownDropEntriesWithoutTimeAndStopAtTheEnd() {
        addAll(1, 45);
        // An entry with no time; t0 never appears in the expected titles below, so it is dropped.
        add(0, ME, null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        idle();
        // The first screen holds twenty titles, t45 to t26.
        assertEquals(expected(45, 26), titles(list));
        scrollToEnd(list);
        // One scroll to the end brings the list down to t7.
        assertEquals(expected(45, 7), titles(list));
        scrollToEnd(list);
        scrollToEnd(list);
        // Two more scrolls reach t1, the oldest timed entry.
        assertEquals(expected(45, 1), titles(list));

        add(-1, OTHER, null, null); // older than all: only a reload would show it
        // Moving up a little and back to the end asks for another page; the list must stay the
        // same.
        list.scrollBy(0, -100);
        scrollToEnd(list);
        assertEquals(expected(45, 1), titles(list));
    }

    @Test
    public void onlyTheOwnersLongPressOffersRemovalAndItRemovesTheEntry() {
        // Newest first, so row 0 is OTHER's t2 and row 1 is ME's t1.
        add(1, ME, null, null);
        add(2, OTHER, null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        idle();
        // A long press on someone else's entry opens no removal dialog.
        list.getChildAt(0).performLongClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Touch.longPress(list.getChildAt(0));
        assertNull(shadowOf(activity).getNextStartedActivity()); // a long press does not also open the entry

        list.getChildAt(1).performLongClick();
        // The long press on ME's own entry offers removal.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("remove??", shadowOf(dialog).getMessage().toString());
        // Confirming removes ME's entry from the database and shows an "OK" toast, leaving only
        // OTHER's entry.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        Map<String, Object> feed = feed();
        assertEquals(1, feed.size());
        assertEquals(OTHER, ((Map<?, ?>) feed.values().iterator().next()).get("mail"));
    }
}
