/*
 * Launcher screen that shows a one-page ViewPager holding the feed fragment and sends three
 * buttons to the cast, video list and settings screens. onCreate wires the pager and the shared
 * click listener. It then starts a VersionCheckTask with the app's version name and this activity.
 */
package com.pelrerel.cast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.paging.VersionCheckTask;
import com.pelrerel.cast.ui.broadcast.FeedFragment;

/**
 * Launcher: the feed in a pager, and buttons to cast, to the user's videos and to the settings.
 * Checks the store for a newer version on create.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = findViewById(R.id.main_pager);
        // getSupportFragmentManager is needed because the adapter is a support-library
        // FragmentPagerAdapter.
        pager.setAdapter(new FeedPagerAdapter(getSupportFragmentManager()));

        findViewById(R.id.btn_main_cast).setOnClickListener(this);
        findViewById(R.id.btn_main_videos).setOnClickListener(this);
        findViewById(R.id.btn_main_settings).setOnClickListener(this);

        // This runs on every onCreate, so also when the activity is recreated, for example after a
        // rotation; the task is given an empty argument array.
        new VersionCheckTask(SetApplication.getVersionName(), this).execute(new String[0]);
    }

    @Override
    public void onClick(View view) {
        // One listener serves all three buttons; any other id matches no case and does nothing.
        switch (view.getId()) {
            case R.id.btn_main_cast:
                startActivity(new Intent(this, ScreenCastActivity.class));
                break;
            case R.id.btn_main_videos:
                startActivity(new Intent(this, MyVideoListActivity.class));
                break;
            case R.id.btn_main_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    /*---- ViewPager: the feed is the only page ----*/
    private class FeedPagerAdapter extends FragmentPagerAdapter {

        /**
         * The single fragment is built with the adapter and returned for any position; this works
         * because getCount reports one page, so only position 0 is asked for.
         */
        FeedFragment feedFragment = new FeedFragment();

        public FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return feedFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
