/*
 * Opens the launcher screen and checks that it has its feed pager. It then clicks each of its
 * three buttons in turn, checks which screen each one starts, and builds that screen from the
 * started intent so its setup runs as well.
 */
package com.pelrerel.cast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.pelrerel.cast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsFeedAndLeadsToEachScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.main_pager));

        // Buttons and screens are paired by index: the i-th button must start the i-th activity.
        int[] buttons = {R.id.btn_main_cast, R.id.btn_main_videos, R.id.btn_main_settings};
        Class<?>[] screens = {ScreenCastActivity.class, MyVideoListActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Setting up the started screen from its own intent makes a crash in that screen's
            // setup fail this test, not just a wrong target.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
    }
}
