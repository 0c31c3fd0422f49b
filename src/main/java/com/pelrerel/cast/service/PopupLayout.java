/*
 * Runs a floating control overlay for a live stream. The view registers itself with
 * floatingManager in init, and taps on it go to MenuCallback.onTap; floatingListener's no-argument
 * a() goes to MenuCallback.onDismiss. showMenu inflates a PopupMenuLayout. Its switches write
 * muteOn, cameraOn and screenOn and report each change to a ToggleListener. Its buttons take a
 * screenshot from the screen streamer, end the cast, open chat or share the last broadcast link.
 * showCamera builds a camera preview in a floating window from StreamSettings, and stopCamera
 * tears it down; release closes the menu, chat and camera, then calls floatingManager.c() and
 * drops the manager.
 */
package com.pelrerel.cast.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import b.a.a.a.a.c_2;
import b.a.a.a.a.d;
import b.a.a.a.a.e;

import com.ksyun.media.diversity.screenstreamer.kit.KSYScreenStreamer;
import com.ksyun.media.floatingviews.FloatingCameraView;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautySkinWhitenFilter;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.ChatMessage;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.config.StreamSettings;
import com.pelrerel.cast.paging.BitmapScaler;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.ui.BaseActivity;
import com.pelrerel.cast.ui.CastEndActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PopupLayout extends RelativeLayout {

    private double scale = 1.0;

    /**
     * Replaced on every showChat call after the previous instance is closed; release closes
     * whatever instance is current.
     */
    PopupChatLayout chatLayout;
    /**
     * Current menu overlay; showMenu removes the previous one before inflating another, and
     * several buttons remove it from the window before acting.
     */
    PopupMenuLayout menuLayout;

    /**
     * Handed to each new chat layout in showChat; it is null until setDataList is called.
     */
    private ArrayList<ChatMessage> dataList;
    MenuCallback callback;
    private Context context;

    /**
     * Supplied through setRecordServiceScreenStreamer; the capture button does nothing while this
     * is null or not recording.
     */
    private KSYScreenStreamer screenStreamer;
    /**
     * Degrees applied to the camera streamer after its preview starts; it stays 0 unless
     * setRotationScreen is called.
     */
    private int rotation;
    /**
     * Camera streamer owned by this view: it is created in showCamera and released and nulled in
     * stopCamera.
     */
    protected KSYStreamer streamer;
    /**
     * Seeds each new menu's camera switch; that switch's listener writes the value back, so the
     * state survives across menu instances.
     */
    private boolean cameraOn = false;
    public boolean muteOn = false;
    public boolean screenOn = false;
    /**
     * Set in init and nulled by release; stopCamera reaches it inside a try, so the null case
     * after release is caught there.
     */
    e floatingManager;
    private Handler handler = new Handler();


    public PopupLayout(Context context) {
        super(context);
        init(context);
    }

    public PopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        // The capture, end and showMenu paths test this field for null before they use it.
        this.context = context;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);

        // Taps are dropped until setCallbackPopupLayout supplies a callback.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTap();
                }
            }
        });



        // options for the floating view
        floatingManager = new e(context, floatingListener);
        floatingManager.c(R.drawable.ic_trash_fixed);
        floatingManager.d(R.drawable.ic_trash_action);

        e.a_2 option = new e.a_2();
        option.a = 1.0f;
        option.b = 40;
        option.g = 4;
        option.h = true;

        floatingManager.e(1);
        // add this view to the manager with the options above
        floatingManager.a(this, option);

    }

    /**
     * Field initializers run after super() and before the rest of the constructor, so this field
     * is already set when init passes it to the manager.
     */
    d floatingListener = new d() {
        @Override
        public void a() {
            if (callback != null) {
                callback.onDismiss();
            }
        }

        @Override
        public void a(boolean b, int objectCount, int addedObjectCount) {

        }
    };

    //****** public ********************//

    public void release() {

        // Each teardown step has its own try so that one failure does not skip the later steps.
        // stopCamera runs before the manager is nulled because it reads floatingManager.
        try {

            if (menuLayout != null) {
                menuLayout.removeFromWindow();
            }
        }catch (Exception e){

        }

        try {

            if (chatLayout != null) {
                chatLayout.close();
            }
        }catch (Exception e){

        }

        stopCamera();

        try {

            if (floatingManager != null) {

                floatingManager.c();

                // With the field nulled, a second release call skips this block.
                floatingManager = null;
            }
        }catch (Exception e){

        }
    }

    public void showMenu(final ToggleListener listener) {

        // Every control below needs context, so no menu is built without it.
        if (context == null) {

            return;
        }

        try {

            if (menuLayout != null) {
                menuLayout.removeFromWindow();
            }
        }catch (Exception e){

        }

        // Inflated with the application context; PopupMenuLayout adds itself to the window in its
        // own init, so inflating it is enough to put it on screen.
        menuLayout = (PopupMenuLayout) ((LayoutInflater) SetApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_stream_menu, null);

        menuLayout.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuLayout != null) {
                    menuLayout.removeFromWindow();
                }

            }
        });

        ((Switch)menuLayout.findViewById(R.id.sw_mute)).setChecked(this.muteOn);
        ((Switch)menuLayout.findViewById(R.id.sw_mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The state is stored before the listener is notified, so a menu opened later
                // shows the new value.
                PopupLayout.this.muteOn = isChecked;
                if (listener != null) {
                    listener.onMuteChanged(isChecked);
                }
            }
        });

        menuLayout.findViewById(R.id.sw_camera).setVisibility(View.VISIBLE);
        ((Switch)menuLayout.findViewById(R.id.sw_camera)).setChecked(this.cameraOn);
        ((Switch)menuLayout.findViewById(R.id.sw_camera)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PopupLayout.this.cameraOn = isChecked;
                if (listener != null) {
                    listener.onCameraChanged(isChecked);
                }
            }
        });

        ((Switch)menuLayout.findViewById(R.id.sw_screen)).setChecked(this.screenOn);
        ((Switch) menuLayout.findViewById(R.id.sw_screen)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PopupLayout.this.screenOn = isChecked;
                if (listener != null) {
                    listener.onScreenChanged(isChecked);
                }
            }
        });

        // Takes the next frame from the screen streamer, writes it to a temporary file, offers it
        // as the broadcast thumbnail, then deletes the file.
        menuLayout.findViewById(R.id.btn_capture).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // filePath stays empty when getExternalFilesDir returns null, so the target then
                // becomes "/screen.png".
                String filePath = "";
                File appBasePath;
                if(context == null){
                    return;
                }

                appBasePath =  context.getExternalFilesDir(null);
                if (appBasePath!=null){
                    // With a base dir B the final path is "B/screenshots//screen.png"; File
                    // collapses the doubled separator.
                    filePath = appBasePath.getAbsolutePath() + "/screenshots/";
                    File file = new File(filePath);
                    if(!file.exists()){
                        file.mkdirs();
                    }
                }

                // The menu closes whether or not a screenshot is taken.
                if (menuLayout != null) {
                    menuLayout.removeFromWindow();
                }

                filePath += "/screen.png";
                final File file = new File(filePath);

                // Nothing is captured unless the screen streamer exists and is recording; the rest
                // of the work runs in the listener once a frame is available.
                if (screenStreamer!=null && screenStreamer.isRecording()){
                    screenStreamer.requestScreenShot(new GLRender.ScreenShotListener() {
                        @Override
                        public void onBitmapAvailable(Bitmap bitmap) {
                            BufferedOutputStream outputStream = null;
                            Bitmap bmp = null;
                            try {
                                // The frame is scaled to 1280x720 when the streamer reports
                                // landscape and to 720x1280 otherwise.
                                if(screenStreamer.getIsLandspace()){
                                    bmp = BitmapScaler.scaleBitmap(bitmap, 1280, 720);
                                }else {
                                    bmp = BitmapScaler.scaleBitmap(bitmap, 720, 1280);
                                }
                                outputStream = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
                                if(bmp!=null) {
                                    // Written as JPEG at quality 100. If scaling returned null,
                                    // the stream is still opened, so the file exists but is empty.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                }
                            } catch (Exception e) {

                            }finally {
                                // The stream is closed here, which flushes the buffer, before the
                                // upload below reads the file; then both bitmaps are recycled.
                                try {
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (bmp != null) {
                                        bmp.recycle();
                                        bmp = null;
                                    }
                                } catch (Exception e) {

                                }

                                try {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                        bitmap = null;
                                    }
                                } catch (Exception e) {

                                }
                            }

                            // Uploaded only when the live manager instance exists and reports
                            // ready. The file is deleted afterwards in every case.
                            try {
                                if (file != null && file.exists()) {

                                    if (YouTubeLiveManager.getInstance()!=null&&YouTubeLiveManager.getInstance().isReady()){
                                        YouTubeLiveManager.getInstance().uploadThumbnail(file);
                                    }
                                }
                            } catch (Exception e) {

                            }

                            try {
                                file.delete();
                            }catch (Exception e){

                            }
                        }
                    });
                }

            }
        });

        // Finishes all activities, then starts CastEndActivity with type "end" through a
        // PendingIntent.
        menuLayout.findViewById(R.id.btn_end).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(context == null){
                    return;
                }

                BaseActivity.finishAll();

                //end
                try {
                    Intent intent = new Intent(context, CastEndActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.putExtra("type","end");
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(context, 0, intent, 0);
                    pendingIntent.send();
                }catch (Exception e){
                    // Fallback when building or sending the PendingIntent throws: a stop broadcast
                    // goes to CastService instead.
                    Intent it = new Intent(CastService.stopAction);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.sendBroadcast(it);
                }
            }
        });

        // Closes the menu and opens a fresh chat overlay in its place.
        menuLayout.findViewById(R.id.btn_chat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuLayout != null) {
                    menuLayout.removeFromWindow();
                }

                showChat();
            }
        });

        // Reads the last broadcast id from preferences and does nothing when it is empty.
        // Otherwise the watch URL is copied to the clipboard and also sent as plain text with
        // ACTION_SEND.
        menuLayout.findViewById(R.id.btn_shared).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuLayout != null) {
                    menuLayout.removeFromWindow();
                }

                try {
                    String broadcastId = PrefsUtil.getStringPref(SetApplication.getAppContext(), YouTubeLiveManager.lastBroadcastIdKey);
                    if(!TextUtils.isEmpty(broadcastId)){

                        //copy
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) SetApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The id is trimmed so that whitespace stored in preferences does not end
                        // up in the URL.
                        android.content.ClipData clip = android.content.ClipData.newPlainText(SetApplication.getAppContext().getString(R.string.app_name)+" Live Url", "https://www.youtube.com/watch?v=" + broadcastId.trim());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(),R.string.clipboard_copy,Toast.LENGTH_SHORT).show();

                        //share
                        String urlShared = SetApplication.getAppContext().getString(R.string.app_name)  + "\n" + SetApplication.getAppContext().getString(R.string.url_shared);
                        String url="https://www.youtube.com/watch?v=" + broadcastId.trim();

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT,urlShared +"\n\n"+url);
                        sendIntent.setType("text/plain");
                        // The view's context is not an activity, so the share opens in a new task.
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(sendIntent);
                    }
                }catch (Exception e){

                }
            }
        });

    }

    public void showChat() {

        // Closing the old overlay first keeps only one chat overlay open.
        try {
            if (chatLayout != null) {
                chatLayout.close();
            }
        }catch (Exception e){

        }

        chatLayout = (PopupChatLayout) ((LayoutInflater) SetApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_stream_chat, null);

        chatLayout.setDataList(this.dataList);
        chatLayout.initViews();
    }
    /**
     * Only the adapter is released; chatLayout keeps its reference and is closed by the next
     * showChat or by release.
     */
    public void hideChat(){
        try {
            if(chatLayout!=null){
                chatLayout.releaseAdapter();
            }
        }catch (Exception e){

        }
    }


    /**
     * Stops the preview, releases the streamer and drops it. Then it removes the first
     * FloatingCameraView registered with the manager. A null floatingManager is caught by the try.
     */
    public void stopCamera() {

        try {
            if (streamer != null) {
                streamer.stopCameraPreview();
                streamer.release();
            }
        }catch (Exception e){

        }

        // Nulled outside the try so the reference is dropped even when stopping or releasing
        // throws.
        streamer = null;

        try {

            ArrayList<b.a.a.a.a.c_2> list = floatingManager.b();
            if (list != null) {
                for (c_2 floatingObject : list) {
                    if (floatingObject instanceof FloatingCameraView) {
                        floatingManager.a(floatingObject);
                        break;
                    }
                }
            }
        }catch (Exception e){

        }

    }

    /**
     * Calls stopCamera first so the previous streamer and camera view are gone before new ones are
     * built.
     */
    public void showCamera() {

        stopCamera();
        View floatingCameraUi = LayoutInflater.from(SetApplication.getAppContext()).inflate(R.layout.floating_camera_ui, null, false);

        e.a_2 option = new e.a_2();
        option.a = 1f;
        option.b = BitmapScaler.dpToPx(SetApplication.getAppContext(),80.0f);
        option.g = 3;
        option.h = true;

        // The window size uses the same pip dimensions that PopupMenuLayout uses for its own
        // window.
        option.e = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_menu_pip_width);
        option.f = SetApplication.getAppResources().getDimensionPixelSize(R.dimen.video_menu_pip_heigth);

        // Created before the floating view is registered so that the callbacks set up below can
        // reach it.
        streamer = new KSYStreamer(SetApplication.getAppContext());

        FloatingCameraView cv = new FloatingCameraView(SetApplication.getAppContext());

        c_2 obj = floatingManager.a(cv, floatingCameraUi, option);
        // When this callback fires, the preview stops and the menu's camera switch is unchecked.
        // Its listener then sets cameraOn to false and notifies the ToggleListener. A null
        // menuLayout is caught.
        obj.setCallback(new c_2.a_2() {
            @Override
            public void a(c_2 obj) {

                try {
                    if (streamer != null) {
                        streamer.stopCameraPreview();
                    }
                }catch (Exception e){

                }

                try {
                    ((Switch) menuLayout.findViewById(R.id.sw_camera)).setChecked(false);
                }catch (Exception e){

                }
            }
        });

        // Each press calls switchCamera while a streamer exists.
        floatingCameraUi.findViewById(R.id.btn_rotation).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (streamer != null)
                    streamer.switchCamera();
            }
        });

        GLSurfaceView glSurfaceView = floatingCameraUi.findViewById(R.id.gl_surface_view);
        // A new StreamSettings is read on every showCamera call, and its fields drive each
        // streamer setter below.
        StreamSettings streamSetting = new StreamSettings();

        streamer.setPreviewResolution(streamSetting.previewResolution);
        streamer.setTargetResolution(streamSetting.targetResolution);
        streamer.setCameraCaptureResolution(streamSetting.cameraCaptureResolution);
        streamer.setVideoCodecId(streamSetting.videoCodecId);
        streamer.setVideoEncodeScene(streamSetting.videoEncodeScene);
        streamer.setEncodeMethod(streamSetting.encodeMethod);

        // Encode method 2 forces profile 1 in place of the configured videoEncodeProfile.
        if (streamSetting.encodeMethod == 2) {
            streamer.setVideoEncodeProfile(1);
        } else {
            streamer.setVideoEncodeProfile(streamSetting.videoEncodeProfile);
        }

        // A frame rate of zero or less leaves the streamer's own fps settings untouched.
        if (streamSetting.frameRate > 0) {
            streamer.setPreviewFps(streamSetting.frameRate);
            streamer.setTargetFps(streamSetting.frameRate);
        }

        streamer.setAudioEncodeProfile(streamSetting.audioEncodeProfile);
        streamer.setAudioChannels(streamSetting.stereo ? 2 : 1);

        if (streamSetting.videoBitrate > 0) {
            // Passes three quarters, all, and one quarter of videoBitrate; integer division makes
            // 1000 give 750, 1000 and 250.
            streamer.setVideoKBitrate(streamSetting.videoBitrate * 3 / 4, streamSetting.videoBitrate, streamSetting.videoBitrate / 4);
        }

        if (streamSetting.audioBitrate > 0) {
            streamer.setAudioKBitrate(streamSetting.audioBitrate);
        }

        // Repeat-last-frame is turned on only for mode 2; every other value turns it off.
        if (streamSetting.repeatFrameMode == 2) {
            streamer.setEnableRepeatLastFrame(true);
        } else {
            streamer.setEnableRepeatLastFrame(false);
        }

        streamer.setCameraFacing(streamSetting.cameraFacing);
        streamer.setFrontCameraMirror(true);

        // The preview surface is attached before startCameraPreview. The rotation and the beauty
        // filter are applied after the preview starts.
        streamer.setDisplayPreview(glSurfaceView);
        streamer.startCameraPreview();
        streamer.setRotateDegrees(rotation);

        // The filter is built on this streamer's own GL render, so it belongs to this streamer.
        ImgBeautySkinWhitenFilter beautyFilter = new ImgBeautySkinWhitenFilter(streamer.getGLRender());
        streamer.getImgTexFilterMgt().setFilter(beautyFilter);

    }

    public void setCallbackPopupLayout(MenuCallback call) {
        this.callback = call;
    }

    public void setDataList(ArrayList<ChatMessage> msgs) {
        dataList = msgs;
    }
    /**
     * Only read by the capture button, so it can be set at any time before a capture.
     */
    public void setRecordServiceScreenStreamer(KSYScreenStreamer screenStreamer){
        this.screenStreamer = screenStreamer;
    }

    public void setRotationScreen(int rotation){
        this.rotation = rotation;
    }

    /**
     * Receives the new checked state of each menu switch from showMenu.
     */
    public interface ToggleListener {

        void onCameraChanged(boolean value);

        void onMuteChanged(boolean value);

        void onScreenChanged(boolean value);
    }

    /**
     * onTap follows a tap on this view; onDismiss follows floatingListener's no-argument a().
     */
    public interface MenuCallback {

        void onTap();

        void onDismiss();
    }

}
