/*
 * Lets the user choose Facebook or YouTube, a privacy level, an orientation, a title and an
 * optional thumbnail, then starts a live screen cast through a bound recorder service. A start
 * press checks permissions and binds the service. On connect, startCasting snaps the screen size
 * to a stream size and branches. On Facebook, a live video is created and recording starts at its
 * endpoint. On YouTube, an eligibility check runs first, then startYoutubeLive creates a broadcast
 * whose listener callbacks start recording, show the watch link and push a feed entry to Firebase.
 * The fields recorderService, videoWidth, videoHeight and youtubeHelper carry state between these
 * asynchronous steps, and startCasting is only reached after the service has connected. The end
 * button and the failure callbacks stop casting and swap the start and end buttons back, while a
 * SCREENCASTACTIVITY_FINISH broadcast closes the screen.
 */
package com.pelrerel.cast.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.ChatDetails;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.live.FacebookLiveManager;
import com.pelrerel.cast.paging.BitmapScaler;
import com.pelrerel.cast.paging.PermissionUtils;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.service.ScreenKSYRecoderService;

import common.util.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Views are looked up in onCreate, and every later method dereferences them directly, so they all
 * rely on onCreate having run; only linkText and progressDialog are null-checked before use.
 */
public class ScreenCastActivity extends BaseActivity {
    /**
     * Its screenshot becomes the thumbnail file passed to createBroadcast on the YouTube path.
     */
    View thumbButton;
    /**
     * Shows the cropped pick. While it has no drawable, the YouTube success callback captures a
     * screenshot through the service instead.
     */
    ImageView thumbImage;

    View startButton;
    View endButton;
    /**
     * Hidden when a cast starts and filled with the watch link once the broadcast is live.
     */
    TextView linkText;

    TextView descText;
    RadioGroup typeGroup;
    RadioGroup facebookGroup;
    RadioGroup youtubeGroup;
    RadioGroup orientGroup;
    /**
     * Built in onCreate. It is shown after the YouTube eligibility check and dismissed by
     * onThumbnailUrl or by either failure callback.
     */
    ProgressDialog progressDialog;

    /**
     * Set in startYoutubeLive. The end button and onFailure use it to end the YouTube session.
     */
    YouTubeLiveManager youtubeHelper;
    /**
     * Path returned by the crop screen. The file is deleted once a YouTube stream is created and
     * again in onDestroy.
     */
    String thumbPath;
    /**
     * Assigned only in onConnected. Both start paths, their callbacks and the end button call into
     * it.
     */
    ScreenKSYRecoderService recorderService;
    /**
     * Replaced on each successful start press; the previous one is unbound first.
     */
    ScreenKSYRecoderService.ServiceConnector connector;
    /**
     * The snapped stream size chosen in startCasting. It is kept in fields because the recording
     * calls inside later callbacks read it from here.
     */
    int videoWidth, videoHeight;
    int screenRequestCode = 111;
    /**
     * Request codes keep the callbacks apart: 113 for the runtime permission request, 114 for the
     * overlay and app-settings screens, and 2212 and 2213 for the gallery pick and the crop.
     */
    int audioPermissionRequestCode = 113;
    int settingsRequestCode = 114;
    final int pickImageRequestCode = 2212;
    final int cropImageRequestCode = 2213;


    /**
     * Runs from onConnected with the current screen size. It reads the type and orientation
     * radios, snaps the size, stores it, then hands off to the Facebook or YouTube start path.
     */
    private void startCasting(int width, int height) {
        if (linkText != null) {
            linkText.setVisibility(TextView.GONE);
        }
        Logger.log("mun", width + "," + height);
        // 1: Facebook, 2: YouTube
        int castType = 2;
        RadioGroup typeGroup = findViewById(R.id.rg_type);
        // With no matching checked id, castType keeps its initial 2, so YouTube is the default.
        switch (typeGroup.getCheckedRadioButtonId()) {
            case R.id.rb_facebook:
                castType = 1;
                break;
            case R.id.rb_youtube:
                castType = 2;
                break;
        }
        boolean isLandscape = true;
        int checkType = ((RadioGroup) findViewById(R.id.rg_type_orient)).getCheckedRadioButtonId();
        // Only the vertical button gives portrait; any other id, including no selection, gives
        // landscape.
        switch (checkType) {
            case R.id.rb_hori:
                isLandscape = true;
                break;
            case R.id.rb_verti:
                isLandscape = false;
                break;
            default:
                isLandscape = true;
                break;
        }
        int qualityNumber = 480;
        String quality = "480p";
        // The shorter side decides the result. For example, a 1080x2340 screen gives min 1080 ≥
        // 720, so 1280x720 at "720p"; 540x960 gives 854x480 at "480p"; 320x480 gives min 320, so
        // the raw size is kept and the quality stays "480p". Width is always the larger number
        // here, and orientation travels separately as isLandscape.
        if (Math.min(width, height) >= 720) {
            width = 1280;
            height = 720;
            qualityNumber = 720;
            quality = "720p";
        } else if (Math.min(width, height) >= 480) {
            width = 854;
            height = 480;
            qualityNumber = 480;
            quality = "480p";
        }
        videoWidth = width;
        videoHeight = height;
        Logger.log("munx", videoWidth + "/" + videoHeight);
        // Without a Facebook session the login screen opens and nothing is recorded; the user must
        // press start again after logging in.
        if (castType == 1) {
            if (!FacebookLiveManager.getInstance(getActivity()).isLoggedIn()) {
                Toast.makeText(getActivity(), R.string.err_msg_profile_not, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getActivity(), FacebookLoginActivity.class));
                return;
            }
            startFacebookLive(qualityNumber, isLandscape);
        } else if (castType == 2) {
            // Copied into final locals so the anonymous callback can capture them.
            final String finalQuality = quality;
            final int finalQualityNumber = qualityNumber;
            final boolean finalIsLandscape = isLandscape;

            // Any onResult goes on to startYoutubeLive whatever the four flags say; only onFailure
            // stops the cast.
            YouTubeLiveManager.checkLiveEligibility(getActivity(), new YouTubeLiveManager.ChannelCheckCallback() {
                @Override
                public void onResult(boolean streamingEnabled, boolean longUploadsAllowed, boolean hasChannel, boolean channelPublic) {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    startYoutubeLive(finalQuality, finalQualityNumber, finalIsLandscape);
                }


                @Override
                public void onFailure() {
                    // Tears down and closes the screen. Each step has its own try, so a throwing
                    // stop does not skip release or finish.
                    Toast.makeText(getActivity(), R.string.live_youtube_account_fail, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        recorderService.stopCasting();
                    } catch (Exception e) {
                    }
                    try {
                        YouTubeLiveManager.release();
                    } catch (Exception e) {
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Maps the Facebook privacy radio to a privacy string, with SELF when nothing matches. It
     * saves the title and asks FacebookLiveManager to create a live video, whose callback starts
     * recording at the returned endpoint.
     */
    private void startFacebookLive(final int qualityNumber, final boolean isLandscape) {
        try {
            String privacy = "SELF";
            switch (facebookGroup.getCheckedRadioButtonId()) {
                case R.id.rb_self:
                    privacy = "SELF";
                    break;
                case R.id.rb_friend:
                    privacy = "ALL_FRIENDS";
                    break;
                case R.id.rb_friend2depth:
                    privacy = "FRIENDS_OF_FRIENDS";
                    break;
                case R.id.rb_all:
                    privacy = "EVERYONE";
                    break;
            }

            // The title stays empty if the lookup or cast throws.
            String title = "";
            try {
                title = ((EditText) findViewById(R.id.et_title)).getText().toString();
            } catch (Exception e) {

            }
            // Stored so onCreate can refill the title field next time.
            PrefsUtil.setStringPref(getActivity(), "last_title", title);
            FacebookLiveManager.getInstance(getActivity()).createLiveVideo(title, "", privacy, new FacebookLiveManager.LiveCreateCallback() {
                @Override
                public void onCreated(String endPoint, String streamKey, String liveUrl) {
                    // Passes the stored snapped size and the quality number; the boolean flag is
                    // true here and false on the YouTube path.
                    recorderService.startRecording("facebook", endPoint, isLandscape, videoWidth, videoHeight, qualityNumber, true, new ScreenKSYRecoderService.StreamCallback() {
                        @Override
                        public void onStreamReady() {
                        }

                        @Override
                        public void onNetworkError() {
                        }

                        @Override
                        public void onEncoderError() {
                            // The toast is posted through runOnMainThread, so this callback does
                            // not need to run on the UI thread. The failure broadcast and finish
                            // follow.
                            SetApplication.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SetApplication.getAppContext(), R.string.livestart_fail, Toast.LENGTH_SHORT).show();
                                }
                            });
                            Intent intent = new Intent(ScreenKSYRecoderService.ACTION_STREAM_FAILED);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            sendBroadcast(intent);
                            ScreenCastActivity.this.finish();
                        }
                    });

                    // Handed to the service only after startRecording has been called.
                    recorderService.setFacebookLiveManager(FacebookLiveManager.getInstance(getActivity()));

                    startButton.setVisibility(View.GONE);
                    endButton.setVisibility(View.VISIBLE);

                    final String videoId = PrefsUtil.getStringPref(getActivity(), FacebookLiveManager.lastBroadcastIdKey);
                    // The link is shown only when a non-empty id is stored; the id is trimmed
                    // before it is put into the link.
                    if (TextUtils.isEmpty(videoId) == false && linkText != null) {
                        linkText.setText("https://www.facebook.com/video/embed?video_id=" + videoId.trim());
                        linkText.setVisibility(TextView.VISIBLE);
                        linkText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.facebook.com/video/embed?video_id=" + videoId.trim()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    }

                    // Success reports RESULT_OK before finishAll closes the screen.
                    setResult(Activity.RESULT_OK);
                    finishAll();
                }

                @Override
                public void onError(String error) {
                    Logger.log("munx", " facebook : " + error);
                    Toast.makeText(getActivity(), "err:" + error.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Any exception thrown while setting up the request ends in this generic toast, and
            // nothing is started.
            Toast.makeText(getActivity(), "err", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the YouTube privacy radio, with "unlisted" as the default, and builds the thumbnail
     * file. It installs a listener whose callbacks run in the order the manager reports them:
     * stream created, live ready (recording starts), then thumbnail URL (final success). It then
     * creates the broadcast.
     */
    private void startYoutubeLive(final String quality, final int qualityNumber, final boolean isLandscape) {
        String privacy = "unlisted";
        switch (youtubeGroup.getCheckedRadioButtonId()) {
            case R.id.rb_private:
                privacy = "private";
                break;
            case R.id.rb_unlisted:
                privacy = "unlisted";
                break;
            case R.id.rb_public:
                privacy = "public";
                break;
        }
        // This screenshot file is uploaded with createBroadcast and deleted in onStreamCreated.
        final String thumbFilePath = saveScreenshot(thumbButton);
        // getOrCreate may return an existing manager, so setListener replaces its callbacks for
        // this attempt.
        youtubeHelper = YouTubeLiveManager.getOrCreate(getActivity());
        youtubeHelper.setListener(new YouTubeLiveManager.LiveEventListener() {
            // Saved by onLiveReady so onThumbnailUrl can build the feed entry; it stays null if
            // live-ready never arrived.
            private ChatDetails chatDetails;

            @Override
            public void onStart() {
                Logger.log("munx", "onLoadingStart");
            }

            @Override
            public void onStreamCreated() {
                Logger.log("munx", "onLoadingEnd");
                // Both files are deleted off the main thread once the stream exists. Each delete
                // has its own try, so one failure does not stop the other.
                SetApplication.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final File file = new File(thumbFilePath);
                            file.delete();
                        } catch (Exception e) {
                        }
                        try {
                            if (!TextUtils.isEmpty(thumbPath)) {
                                final File file = new File(thumbPath);
                                file.delete();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onLiveReady(ChatDetails chatDetails) {
                this.chatDetails = chatDetails;
                // The ingest address is built as "<streamUrl>/<streamName>" from the chat details.
                String endPoint = chatDetails.getStreamUrl() + "/" + chatDetails.getStreamName();
                Logger.log("munx", "onOk .... : " + endPoint);
                // Given to the service before recording starts.
                recorderService.setChatDetails(chatDetails);

                // start to cast
                recorderService.startRecording("youtube", endPoint, isLandscape, videoWidth, videoHeight, qualityNumber, false, new ScreenKSYRecoderService.StreamCallback() {
                    @Override
                    public void onStreamReady() {
                    }

                    @Override
                    public void onNetworkError() {
                    }

                    @Override
                    public void onEncoderError() {
                        SetApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SetApplication.getAppContext(), R.string.livestart_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Intent intent = new Intent(ScreenKSYRecoderService.ACTION_STREAM_FAILED);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        sendBroadcast(intent);
                        ScreenCastActivity.this.finish();
                    }
                });
                if (recorderService != null) {
                    recorderService.showMutedWatermark();
                }
                // Swapping to the end button here lets the user stop the cast before the final
                // success callback arrives.
                startButton.setVisibility(View.GONE);
                endButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(String error) {
                Logger.log("munx", "onErr .... : " + error);
                try {
                    if (recorderService != null) {
                        recorderService.stopCasting();
                    }
                } catch (Exception e) {
                }
                try {
                    if (youtubeHelper != null) {
                        youtubeHelper.endSession();
                    }
                } catch (Exception e) {
                }

                startButton.setVisibility(View.VISIBLE);
                endButton.setVisibility(View.GONE);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onThumbnailUrl(String url) {
                Logger.log("munx", "onYoutubeStarting " + url);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getActivity(), "Start Recording", Toast.LENGTH_SHORT).show();
                try {
                    if (recorderService != null) {
                        recorderService.setSettingsIconOn();
                    }
                } catch (Exception e) {

                }
                try {
                    // no thumbnail picked by the user: capture one from the screen
                    if (thumbImage.getDrawable() == null && recorderService != null) {
                        recorderService.takeScreenshot();
                    }
                } catch (Exception e) {
                    Logger.log("munxxx", "auto thum " + e.toString());
                }
                // This pref is cleared just before createBroadcast, so a non-empty value here was
                // written after that clear.
                final String videoId = PrefsUtil.getStringPref(getActivity(), YouTubeLiveManager.lastBroadcastIdKey);
                if (TextUtils.isEmpty(videoId) == false && linkText != null) {
                    linkText.setText("https://www.youtube.com/watch?v=" + videoId.trim());
                    linkText.setVisibility(TextView.VISIBLE);
                    linkText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.youtube.com/watch?v=" + videoId.trim()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
                // publish the broadcast to the feed
                try {
                    // No feed entry is written unless onLiveReady supplied chat details.
                    if (chatDetails != null) {
                        Map<String, Object> feedEntry = new HashMap<>();
                        // pImg and userName are added only when their prefs are non-empty; the
                        // video title goes under both "title" and "text".
                        if (!TextUtils.isEmpty(PrefsUtil.getStringPref(getActivity(), "permission_thumnail"))){
                            feedEntry.put("pImg",PrefsUtil.getStringPref(getActivity(), "permission_thumnail"));
                        }
                        if (!TextUtils.isEmpty(PrefsUtil.getStringPref(getActivity(), "permission_name"))){
                            feedEntry.put("userName",PrefsUtil.getStringPref(getActivity(), "permission_name"));
                        }

                        feedEntry.put("chatid", chatDetails.getLiveChatId());
                        feedEntry.put("bid", chatDetails.getBroadcastId());
                        feedEntry.put("img", chatDetails.getThumbnailUrl());
                        feedEntry.put("title", chatDetails.getVideoTitle());
                        feedEntry.put("text", chatDetails.getVideoTitle());
                        feedEntry.put("mail", PrefsUtil.getStringPref(getActivity(), "account"));
                        if (!TextUtils.isEmpty(videoId)) {
                            feedEntry.put("link_url", "https://www.youtube.com/watch?v=" + videoId.trim());
                        }
                        // Epoch milliseconds taken at publish time.
                        feedEntry.put("time", System.currentTimeMillis());
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference feedRef = database.getReference().child("feed");
                        // push() creates a child with a new unique key under "feed", so each
                        // broadcast adds an entry instead of overwriting one. The write is not
                        // awaited, and exceptions thrown here are swallowed.
                        DatabaseReference entryRef = feedRef.push();
                        entryRef.setValue(feedEntry);
                    }
                } catch (Exception e) {
                }

                if (recorderService != null) {
                    recorderService.refreshMuteState();
                }
                setResult(Activity.RESULT_OK);
                finishAll();
            }
        });

        String title = "";
        try {
            title = ((EditText) findViewById(R.id.et_title)).getText().toString();
        } catch (Exception e) {

        }
        PrefsUtil.setStringPref(getActivity(), "last_title", title);
        // The previous broadcast id is read and then cleared before the new broadcast is
        // requested. If the id was non-empty, that earlier broadcast is completed after
        // createBroadcast has been called.
        String bid = PrefsUtil.getStringPref(getActivity(), YouTubeLiveManager.lastBroadcastIdKey);
        PrefsUtil.setStringPref(getActivity(), YouTubeLiveManager.lastBroadcastIdKey, "");
        youtubeHelper.createBroadcast(title, privacy, quality, new File(thumbFilePath));
        if (!TextUtils.isEmpty(bid)) {
            youtubeHelper.completeBroadcast(bid);
        }
    }

    /**
     * Each press binds a fresh connector, unbinding the last one. On connect, any running cast is
     * stopped before a new one starts at the current screen size.
     */
    private void bindRecorderService() {
        // Runs when the bind completes, not when bindRecorderService returns.
        ScreenKSYRecoderService.ServiceConnector.ConnectionCallback callback = new ScreenKSYRecoderService.ServiceConnector.ConnectionCallback() {
            @Override
            public void onConnected(ScreenKSYRecoderService s) {
                Toast.makeText(getActivity(), "Service connect", Toast.LENGTH_LONG).show();
                recorderService = s;
                recorderService.stopCasting();
                // The size is read at connect time and passed straight into startCasting.
                int width = BitmapScaler.getWidth(getActivity());
                int height = BitmapScaler.getHeight(getActivity());
                startCasting(width, height);
            }

            @Override
            public void onDisconnected() {
                // Only a toast; recorderService keeps its last reference.
                Toast.makeText(getActivity(), "Service Disconnected", Toast.LENGTH_LONG).show();
            }
        };


        if (connector != null) connector.unbindService();
        connector = new ScreenKSYRecoderService.ServiceConnector(this, callback);
        connector.bindService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickImageRequestCode) {
            getActivity();
            if (resultCode == RESULT_OK) {
                try {
                    // Resolves the picked URI to a file path through the DATA column. If anything
                    // throws, such as a missing column or no cursor, the raw URI path is tried
                    // instead; if that also throws, the pick is dropped.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().managedQuery(data.getData(), projection, null, null, null);
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(columnIndex);

                    SetApplication.getCastDir(getActivity());

                    Intent intent = new Intent(getActivity(), MakePictureCropActivity.class);
                    intent.putExtra("image-path", path);
                    startActivityForResult(intent, cropImageRequestCode);
                } catch (Exception e) {
                    try {
                        String path = data.getData().getPath();

                        Intent intent = new Intent(getActivity(), MakePictureCropActivity.class);
                        intent.putExtra("image-path", path);
                        startActivityForResult(intent, cropImageRequestCode);
                    } catch (Exception e2) {
                    }
                }
            }
        } else if (requestCode == cropImageRequestCode) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String path = data.getStringExtra("image-path");
                    if (!TextUtils.isEmpty(path)) {
                        thumbPath = path;
                        // Both Glide caches are bypassed, so the file is decoded each time rather
                        // than reused from an earlier load of the same path.
                        Glide.with(getActivity()).load(path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into((ImageView) findViewById(R.id.iv_thumimg));
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cast);

        // Matched by the wrapped unregisterReceiver in onDestroy.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("SCREENCASTACTIVITY_FINISH");
            registerReceiver(finishReceiver, filter);
        } catch (Exception e) {
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");

        thumbButton = findViewById(R.id.btn_thum);
        thumbImage = findViewById(R.id.iv_thumimg);

        // Tapping the thumbnail opens an image picker; its result comes back through
        // onActivityResult.
        thumbImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
                startActivityForResult(intent, pickImageRequestCode);
            }

        });
        startButton = findViewById(R.id.btn_go);
        endButton = findViewById(R.id.btn_end);
        linkText = findViewById(R.id.btn_page);

        endButton.setOnClickListener(new View.OnClickListener() {
            // Stops the service cast and ends any YouTube session, then restores the start button.
            // The service stays bound.
            @Override
            public void onClick(View view) {
                if (recorderService != null) {
                    recorderService.stopCasting();
                }
                try {
                    if (youtubeHelper != null) {
                        youtubeHelper.endSession();
                    }
                } catch (Exception e) {
                }
                endButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime;

            @Override
            public void onClick(View view) {
                // Presses within one second are rejected, and a rejected press does not reset the
                // timer. With a first press at t, a press at t+600 ms shows wait_action, and one
                // at t+1200 ms goes through.
                if ((lastClickTime + 1000) < System.currentTimeMillis()) {
                    lastClickTime = System.currentTimeMillis();
                } else {
                    Toast.makeText(getActivity(), R.string.wait_action, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Before API 23 (M), overlay drawing needs no grant and counts as allowed.
                boolean overlayPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(getActivity()) : true;

                int recordPermission = ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.RECORD_AUDIO);
                int storagePermission = ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cameraPermission = ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.CAMERA);
                // Casting starts only if audio, storage, camera and overlay are all granted.
                // Otherwise the press asks for them, and start is pressed again once they are allowed.
                if (recordPermission == PackageManager.PERMISSION_GRANTED
                        && storagePermission == PackageManager.PERMISSION_GRANTED
                        && cameraPermission == PackageManager.PERMISSION_GRANTED
                        && overlayPermission) {
                    bindRecorderService();
                } else {
                    // Audio comes first: onRequestPermissionsResult reads grantResults[0] as its answer.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, audioPermissionRequestCode);
                    // Opens the overlay settings screen only when overlays are not allowed yet.
                    PermissionUtils.requestOverlayPermission(getActivity(), settingsRequestCode, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onShowRationale(Runnable runnable) {
                            // The rationale step runs at once without showing any explanation.
                            runnable.run();
                        }

                        @Override
                        public void onPermissionGranted() {
                        }
                    });
                }
            }

        });
        descText = findViewById(R.id.tv_public_desc);
        facebookGroup = findViewById(R.id.rg_group_facebook);
        youtubeGroup = findViewById(R.id.rg_group_youtube);
        typeGroup = findViewById(R.id.rg_type);
        // Only fires on later changes, so the initial visibility is set explicitly below.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_facebook:
                        facebookGroup.setVisibility(View.VISIBLE);
                        youtubeGroup.setVisibility(View.GONE);
                        descText.setText(R.string.cast_setting_read_desc2);
                        break;
                    case R.id.rb_youtube:
                        facebookGroup.setVisibility(View.GONE);
                        youtubeGroup.setVisibility(View.VISIBLE);
                        descText.setText(R.string.cast_setting_read_desc);
                        break;
                }
            }
        });
        // The YouTube privacy group is shown at start, matching the YouTube default in
        // startCasting.
        facebookGroup.setVisibility(View.GONE);
        youtubeGroup.setVisibility(View.VISIBLE);
        orientGroup = findViewById(R.id.rg_type_orient);
        orientGroup.setVisibility(View.VISIBLE);

        // Restores the title saved by the previous start attempt.
        try {
            ((EditText) findViewById(R.id.et_title)).setText(PrefsUtil.getStringPref(getActivity(), "last_title"));
        } catch (Exception e) {

        }
    }

    Handler handler = new Handler();

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        // Closes the screen on the finish action. A null intent returns early, and a null action
        // throws inside the try and is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            try {
                if (intent.getAction().equals("SCREENCASTACTIVITY_FINISH")) {
                    ScreenCastActivity.this.finish();
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (!TextUtils.isEmpty(thumbPath)) {
                final File file = new File(thumbPath);
                file.delete();
            }
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
        }
        if (connector != null) connector.unbindService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, audio, is checked, matching the order of the request array. A
        // denial offers the app settings screen; cancelling does nothing, and start must be
        // pressed again after the permission is granted.
        if (requestCode == audioPermissionRequestCode && grantResults != null
                && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setMessage(R.string.audio_permission)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    PermissionUtils.openAppSettings(
                                            getActivity(),
                                            settingsRequestCode);
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(
                                        DialogInterface dialog) {

                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
