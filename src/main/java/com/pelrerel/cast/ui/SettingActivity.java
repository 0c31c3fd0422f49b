/*
 * Settings screen that shows the app version and the login state of a Facebook account and a
 * YouTube account, each on its own MagicButton. Each button's setup runs once, on its first global
 * layout. setupFacebook asks FacebookLiveManager for login state, profile and publish permission.
 * setupYoutube reads the stored account, permission flags, avatar URL and name from PrefsUtil.
 * Login runs in a separate activity started for result, and onActivityResult reruns the setup that
 * matches the request code. Logout clears state and reruns setup directly.
 */
package com.pelrerel.cast.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.transform.BitmapTransform;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.custom.MagicButton;
import com.pelrerel.cast.live.FacebookLiveManager;
import com.pelrerel.cast.live.UserProfile;
import com.pelrerel.cast.prefs.PrefsUtil;

import java.util.ArrayList;

import common.util.log.Logger;

public class SettingActivity extends BaseActivity {
    Context context;
    TextView profileName;
    ImageView profileImage;
    MagicButton youtubeButton;
    MagicButton facebookButton;

    /**
     * These request codes tell onActivityResult which login activity returned, so the two values
     * must differ.
     */
    final int GOOGLE_REQUEST_CODE = 111;
    final int FACEBOOK_REQUEST_CODE = 112;

    /**
     * When the manager reports a login and the profile fetch succeeds, shows the profile's id and
     * name and marks the button logged in. In every other case the button is marked logged out.
     * Also sets the permission checkbox from an asynchronous check and registers the click
     * listener again on each call.
     */
    private void setupFacebook(){
        if(FacebookLiveManager.getInstance(context).isLoggedIn()){
            try {
                FacebookLiveManager.getInstance(context).fetchProfile(new FacebookLiveManager.ProfileCallback() {
                    @Override
                    public void onProfile(UserProfile profile) {
                        facebookButton.setButtonText(profile.getUserId()+"\n"+profile.getUserName());
                        facebookButton.setLoggedIn();
                    }

                    @Override
                    public void onError(String error) {
                        facebookButton.setLoggedOut();
                    }
                });
            }catch (Exception e){
                facebookButton.setLoggedOut();
            }
        }else {
            facebookButton.setLoggedOut();
        }

        // Runs whether or not the user is logged in. The checkbox is ticked on any permissions
        // callback and cleared on error.
        FacebookLiveManager.getInstance(context).checkPublishPermission(new FacebookLiveManager.PermissionCallback() {
            @Override
            public void onPermissions(ArrayList<String> permissions) {
                final CheckBox checkBox = findViewById(R.id.cb_facebook_permission);
                checkBox.setChecked(true);
            }

            @Override
            public void onError(String error) {
                final CheckBox checkBox = findViewById(R.id.cb_facebook_permission);
                checkBox.setChecked(false);
            }
        });

        // type 3 requests a logout, type 2 a login
        facebookButton.setMagicButtonClickListener(new MagicButton.MagicButtonClickListener() {
            @Override
            public void onMagicButtonClick(View view, int type) {
                // Type 3 only acts when logged in. Calling setupFacebook again brings the button
                // and checkbox up to date with the logged-out state.
                if(type == 3){
                    if(FacebookLiveManager.getInstance(context).isLoggedIn()){
                        FacebookLiveManager.getInstance(context).logOut();
                        Toast.makeText(context,R.string.setting_youtube_account_logout,Toast.LENGTH_SHORT).show();
                        setupFacebook();
                    }
                }

                // Type 2 only starts login when not already logged in. The result reaches
                // onActivityResult with FACEBOOK_REQUEST_CODE, which calls this method again.
                if(type == 2){
                    if(!FacebookLiveManager.getInstance(context).isLoggedIn()){
                        facebookButton.showLoading();
                        Intent i = new Intent(context,FacebookLoginActivity.class);
                        startActivityForResult(i,FACEBOOK_REQUEST_CODE);
                    }
                }
            }
        });
    }

    /**
     * A non-empty "account" preference means logged in: the button shows the account, and type 3
     * logs out. An empty one resets the four permission flags to false, and type 2 then starts
     * GoogleLoginActivity. In both cases the checkboxes, avatar and name are then filled from
     * preferences.
     */
    private void setupYoutube(){
        final String account = PrefsUtil.getStringPref(context,"account");
        if(!TextUtils.isEmpty(account)){
            youtubeButton.setButtonText(String.format(getString(R.string.setting_youtube_account_ok),account));
            // This replaces the text set on the line before, so the button ends up showing the
            // bare account string.
            youtubeButton.setButtonText(account);
            youtubeButton.setLoggedIn();
            youtubeButton.setMagicButtonClickListener(new MagicButton.MagicButtonClickListener(){
                @Override
                public void onMagicButtonClick(View view, int type) {
                    if(type == 3){
                        // Clearing the account makes the call to setupYoutube below take the
                        // logged-out branch, which also resets the permission flags.
                        PrefsUtil.setStringPref(context,"account","");
                        PrefsUtil.setStringPref(context,"permission_thumnail","");
                        PrefsUtil.setStringPref(context,"permission_name","");

                        Toast.makeText(context,R.string.setting_youtube_account_logout,Toast.LENGTH_SHORT).show();
                        YouTubeLiveManager.release();
                        setupYoutube();
                    }
                }
            });
        }else {
            // Reset here so the checkboxes below show unchecked whenever no account is stored.
            PrefsUtil.setBooleanPref(context,"permission_stream",false);
            PrefsUtil.setBooleanPref(context,"permission_channel",false);
            PrefsUtil.setBooleanPref(context,"permission_video_long",false);
            PrefsUtil.setBooleanPref(context,"permission_channel_public",false);

            youtubeButton.setLoggedOut();
            youtubeButton.setMagicButtonClickListener(new MagicButton.MagicButtonClickListener(){
                @Override
                public void onMagicButtonClick(View view, int type) {
                    if(type == 2){
                        youtubeButton.showLoading();
                        Intent i = new Intent(context,GoogleLoginActivity.class);
                        startActivityForResult(i,GOOGLE_REQUEST_CODE);
                    }
                }
            });
        }

        boolean videoLong = PrefsUtil.isFlagSet(context,"permission_video_long");
        boolean channelPublic = PrefsUtil.isFlagSet(context,"permission_channel_public");
        boolean permissionStream = PrefsUtil.isFlagSet(context,"permission_stream");
        boolean permissionChannel = PrefsUtil.isFlagSet(context,"permission_channel");

        CheckBox checkBox = findViewById(R.id.cb_channel);
        // The channel box needs both flags. For example, channel true with public false leaves it
        // unchecked.
        checkBox.setChecked(permissionChannel && channelPublic);
        checkBox = findViewById(R.id.cb_channel_public);
        checkBox.setChecked(channelPublic);
        checkBox = findViewById(R.id.cb_video_long);
        checkBox.setChecked(videoLong);
        checkBox = findViewById(R.id.cb_stream);
        checkBox.setChecked(permissionStream);

        // An empty avatar URL falls back to the bundled profile drawable. Both paths apply the
        // same BitmapTransform.
        String profile = PrefsUtil.getStringPref(context,"permission_thumnail");
        Logger.log("jdoe","profile : "+profile);
        if(!TextUtils.isEmpty(profile)){
            Glide.with(getActivity())
                    .load(profile)
                    .bitmapTransform(new BitmapTransform(SettingActivity.this))
                    .into(profileImage);
        }else {
            Glide.with(getActivity())
                    .load(R.drawable.profle)
                    .bitmapTransform(new BitmapTransform(SettingActivity.this))
                    .into(profileImage);
        }

        // An empty or missing name clears the text rather than keeping an older value.
        String name = PrefsUtil.getStringPref(context,"permission_name");
        if(!TextUtils.isEmpty(name)){
            profileName.setText(name);
        }else {
            profileName.setText("");
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == GOOGLE_REQUEST_CODE){
            setupYoutube();
        }
        else if(requestCode == FACEBOOK_REQUEST_CODE){
            setupFacebook();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;

        TextView tvVer = findViewById(R.id.tv_ver);
        // Shown as "versionName / versionCode".
        tvVer.setText(SetApplication.getVersionName()+" / "+SetApplication.getVersionCode());

        profileImage = findViewById(R.id.iv_profile);
        profileName = findViewById(R.id.tv_profile_name);

        findViewById(R.id.btn_detail_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setting_youtube_account_set_url)));
                startActivity(i);

            }
        });

        facebookButton = findViewById(R.id.magic_button_facebook);
        // A global layout listener fires on every layout pass. The firstLayout flag limits setup
        // to the first pass, and later passes return at once because the listener stays
        // registered.
        facebookButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean firstLayout = true;
            @Override
            public void onGlobalLayout() {
                if(!firstLayout)
                    return;
                firstLayout = false;
                facebookButton.showLoading();
                setupFacebook();
            }
        });

        youtubeButton = findViewById(R.id.magic_button_youtube);
        youtubeButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean firstLayout = true;
            @Override
            public void onGlobalLayout() {
                if(!firstLayout)
                    return;
                firstLayout = false;
                // With a stored account, the login activity is launched again on open, and its
                // result calls setupYoutube. Without one, the logged-out state is built at once.
                final String account = PrefsUtil.getStringPref(context,"account");
                if(!TextUtils.isEmpty(account)){
                    youtubeButton.showLoading();
                    Intent i = new Intent(context,GoogleLoginActivity.class);
                    startActivityForResult(i,GOOGLE_REQUEST_CODE);
                }else{
                    setupYoutube();
                }
            }
        });

    }
}
