/*
 * Shows the user's videos in a two-tab pager, VOD first and LIVE second, once an account is stored
 * in preferences. Without one it shows an error toast and opens the settings screen for a result.
 * On return the account preference is read again: the pager is built if it is now set, otherwise
 * the screen closes. A casting panel is made visible while the live manager reports it is ready.
 */
package com.pelrerel.cast.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelrerel.cast.R;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.ui.broadcast.MyVideoFragment;
import com.pelrerel.cast.ui.broadcast.VideoListFragment;

public class MyVideoListActivity extends BaseActivity {

    ViewPager pager;
    TabPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myvideo);
        // 配信中画面
        if(YouTubeLiveManager.getInstance()!=null && YouTubeLiveManager.getInstance().isReady()){
            findViewById(R.id.lay_casting).setVisibility(View.VISIBLE);
        }

        // アカウント未登録の場合は設定画面を開く
        String account = PrefsUtil.getStringPref(getActivity(), "account");
        // The pager is built only once an account is known, so neither fragment is loaded without
        // one.
        if(!TextUtils.isEmpty(account)){
            setupPager();
        }else{
            Toast.makeText(getActivity(), R.string.err_msg_profile_not, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Field initialisers run at construction, so this is already 211 when onCreate launches
     * settings.
     */
    int requestCode = 211;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings result code is ignored; the stored account alone decides whether to
        // continue.
        if(requestCode == this.requestCode){
            String account = PrefsUtil.getStringPref(getActivity(), "account");
            if(!TextUtils.isEmpty(account)){
                setupPager();
            }else{
                Toast.makeText(getActivity(), R.string.err_msg_profile_not, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void setupPager(){
        // viewPager
        pager = findViewById(R.id.pager);
        adapter = new TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
    }

    /*---- ViewPager ----*/
    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Both fragments are created with the adapter, and getItem returns these same instances on
         * every call.
         */
        VideoListFragment vodFragment = new VideoListFragment();
        MyVideoFragment liveFragment = new MyVideoFragment();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0){
                return vodFragment;
            }else{
                return liveFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return "VOD";
                case 1: return "LIVE";
            }
            // Reached only for positions outside the two pages that getCount reports.
            return null;
        }
    }
}
