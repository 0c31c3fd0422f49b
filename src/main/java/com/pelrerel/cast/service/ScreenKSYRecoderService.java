/*
 * Casting service that drives a KSYScreenStreamer. startRecording stores the target and maps the
 * requested height to a resolution level, then startStreamer sets bitrates, codec and listeners
 * and starts the stream. The info listener waits for both an info event with code 0 and a
 * startCapture call; then it re-shows the notification, which also builds the floating
 * PopupLayout, if the popup is detached. The first such time it also starts the orientation
 * listener that keeps streamer and overlay rotation in step with the display. Clients bind through
 * ServiceConnector. stopCasting tears everything down, with each step in its own try so one
 * failure does not skip the rest.
 */
package com.pelrerel.cast.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.transform.BitmapTransform;
import com.bumptech.glide.Glide;
import com.ksyun.media.diversity.screenstreamer.kit.KSYScreenStreamer;
import com.ksyun.media.streamer.logstats.StatsLogReport;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.live.FacebookLiveManager;
import com.pelrerel.cast.paging.BitmapScaler;
import com.pelrerel.cast.prefs.PrefsUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import common.util.log.Logger;

public class ScreenKSYRecoderService extends CastService {
    IBinder binder = new LocalBinder();
    Handler handler = new Handler();

    KSYScreenStreamer streamer;

    /**
     * Encoder defaults read by startStreamer. startRecording only changes hwEncode and
     * resolutionLevel.
     */
    float fps = 24;
    int videoBitrate = 2400;
    int audioBitrate = 48;
    int resolutionLevel = 3; // 3 = 720p, 4 = 1080p and above, 1 otherwise
    int encodeMethod = 2;
    int videoCodecId = 1;
    int encodeScene = 2;
    int encodeProfile = 3;
    boolean stereoAudio = false;
    int retryCount = 0;

    boolean hwEncode = false;


    /**
     * Last display rotation in degrees. startStreamer and the orientation listener update it, and
     * createPopup passes it to the overlay.
     */
    private int rotation;





    /**
     * Wraps binding for clients. The bound flag blocks double binds and makes a late connection
     * after unbindService a no-op.
     */
    public static class ServiceConnector {
        public interface ConnectionCallback {
            void onDisconnected();

            void onConnected(ScreenKSYRecoderService service);
        }


        private final Context context;
        private final ConnectionCallback callback;
        private boolean bound = false;

        private final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after unbindService is dropped, so the callback never
                // sees a service the caller already released.
                if (!bound) {
                    return;
                }
                ScreenKSYRecoderService castService = ScreenKSYRecoderService.fromBinder(service);
                if (castService != null) {
                    callback.onConnected(castService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing bound here lets bindService be called again after the service dies.
                bound = false;
                callback.onDisconnected();
            }
        };

        public ServiceConnector(Context context, ConnectionCallback callback) {
            if (context == null || callback == null) {
                throw new IllegalArgumentException("Context and callback can't be null");
            }
            this.context = context;
            this.callback = callback;
        }

        private static Intent createIntent(Context context) {
            return new Intent(context, ScreenKSYRecoderService.class);
        }

        /**
         * Throws if already bound. launchService runs with the same intent before binding. bound
         * takes bindService's return value, so a failed bind can be retried.
         */
        public void bindService() {
            if (bound) {
                throw new IllegalStateException("already connected");
            }
            Intent intent = createIntent(context);
            ScreenKSYRecoderService.launchService(context, intent);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        /**
         * Ends the binding; the started service keeps casting.
         */
        public void unbindService() {
            if (bound) {
                bound = false;
                context.unbindService(connection);
            }
        }
    }

    private class LocalBinder extends Binder {
        ScreenKSYRecoderService getService() {
            return ScreenKSYRecoderService.this;
        }
    }

    /**
     * A plain cast, so it works only with the binder returned by this service's onBind. Any other
     * IBinder throws ClassCastException.
     */
    public static ScreenKSYRecoderService fromBinder(IBinder binder) {
        return ((ScreenKSYRecoderService.LocalBinder) binder).getService();
    }

    OrientationEventListener orientationListener ;
    /**
     * Sensor callbacks arrive often, but the handler acts only when the display rotation, not the
     * raw angle, differs from rotation. Rotation 90 or 270 gives a remainder of 90 mod 180, so it
     * counts as landscape. Overlay updates sit in a try so a failing or absent overlay does not
     * stop the streamer update.
     */
    private void startOrientationListener(){
        orientationListener = new OrientationEventListener(this ,SensorManager.SENSOR_DELAY_NORMAL )  {

            @Override
            public void onOrientationChanged(int orientation) {
                int cur = getDeviceRotation();
                Log.e("munx", "cur "+rotation+"->"+cur);
                if(cur != rotation ) {
                    boolean landscape = cur % 180 != 0;
                    Log.e("munx", "Rotation changed " + rotation + "->" + cur + " m " + landscape);
                    streamer.setIsLandspace2(landscape);

                    rotation = cur;


                    try {
                        if(overlay != null) {
                            overlay.setRotationScreen(rotation);
                            if(overlay.streamer != null) {
                                overlay.streamer.setRotateDegrees(rotation);
                            }
                        }
                    } catch (Exception e){}
                }
            }
        };
        if (orientationListener.canDetectOrientation()) {
            Log.e("mun", "Can DetectOrientation");
        orientationListener.enable();
        }

    }

    /**
     * Maps the Surface rotation constants to degrees. An unmatched value leaves 0.
     */
    private int getDeviceRotation() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        int deviceRotation = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                deviceRotation = 0;
                break;
            case Surface.ROTATION_90:
                deviceRotation = 90;
                break;
            case Surface.ROTATION_180:
                deviceRotation = 180;
                break;
            case Surface.ROTATION_270:
                deviceRotation = 270;
                break;
        }
        return deviceRotation;
    }



    /**
     * Inflates the popup with the application context and wires its callbacks. Dismiss broadcasts
     * stopAction. Tap opens a menu whose camera, mute and screen toggles act on the overlay and
     * streamer. Runs from each showNotification call.
     */
    private void createPopup() {
        LayoutInflater inflater = (LayoutInflater) SetApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlay = (PopupLayout) inflater.inflate(R.layout.popup_streamicon, null);
        overlay.setRotationScreen(rotation);


        // Setting even an empty listener marks the button clickable.
        overlay.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        overlay.setCallbackPopupLayout(new PopupLayout.MenuCallback() {
            @Override
            public void onDismiss() {
                Intent stopCastingIntent = new Intent(stopAction);
                stopCastingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sendBroadcast(stopCastingIntent);
            }

            @Override
            public void onTap() {
                if (overlay != null) {
                    overlay.showMenu(new PopupLayout.ToggleListener() {
                        @Override
                        public void onCameraChanged(boolean newValue) {
                            if (newValue) {
                                overlay.showCamera();
                            } else {
                                overlay.stopCamera();
                            }
                        }

                        @Override
                        public void onMuteChanged(boolean newValue) {
                            if (streamer != null) {
                                streamer.setMuteAudio(newValue);
                            }
                        }

                        @Override
                        public void onScreenChanged(boolean newValue) {
                            // The screen toggle on shows the bg.png asset watermark on the stream;
                            // off hides it. Both paths check for a null streamer.
                            if (newValue) {
                                if (streamer != null) {
                                    streamer.showWaterMarkLogo("assets://bg.png", 0, 0, 1f, 1f, 1.0f);
                                }

                            } else {
                                if (streamer != null) {
                                    streamer.hideWaterMarkLogo();
                                }
                            }
                        }
                    });
                }
            }
        });

        overlay.setDataList(messages);
        overlay.setRecordServiceScreenStreamer(streamer);
        overlay.setKeepScreenOn(true);

        // The settings icon state is applied only after the button exists in the newly inflated
        // popup.
        if (settingsIconOn) {
            setSettingsIconOn();
        }

        // Purely cosmetic steps sit in tries so a failed animation or image load still leaves a
        // working popup.
        try {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation);
            overlay.findViewById(R.id.btn_menu).setAnimation(anim);
        } catch (Exception e) {

        }

        try {
            // Loads the stored thumbnail preference into the popup image, with the launcher icon
            // as the error fallback.
            Glide.with(this).load(PrefsUtil.getStringPref(this, "permission_thumnail")).error(R.mipmap.ic_launcher_round).bitmapTransform(new BitmapTransform(this)).into((ImageView) overlay.findViewById(R.id.iv_img));
        } catch (Exception e) {

        }
    }


    @Override
    public synchronized void stopCasting() {



        try {
            handler.removeCallbacks(screenshotTask);
        } catch (Exception e) {
        }



        try {
           if(orientationListener != null ) orientationListener.disable();
        } catch (Exception e){}

        if (streamer != null) {
            try {
                streamer.setOnLogEventListener(null);
            } catch (Exception e) {

            }
            try {
                streamer.stopStream();
            } catch (Exception e) {

            }

            try {
                streamer.release();
            } catch (Exception e) {

            }
        }


        try {
            if (overlay != null) overlay.clearAnimation();
        } catch (Exception e) {

        }
        try {
            if(overlay !=null ) overlay.release();
        } catch (Exception e) {

        }
        try {
            if(messages != null) messages.clear();
        } catch (Exception e){
            
        }
        overlay = null;
        chatConnection = null;
        try {
            hideNotification();
        } catch (Exception e) {

        }

        try {
            YouTubeLiveManager.getOrCreate(this).endSession();
        } catch (Exception e){}

        try {
            FacebookLiveManager.stopLiveStream();
        } catch (Exception e){}

    }


    private String source;
    private StreamCallback statusCallback;

    private boolean settingsIconOn;



    /**
     * Height maps to the level: exactly 720 gives 3, 1080 or more (for example 1440) gives 4,
     * anything else (480 or 1000) gives 1.
     */
    public synchronized void startRecording(String source, String url, boolean hwEncode,  int bitrate, int fps, int height, boolean settingsIconOn , StreamCallback statusCallback) {
        this.source = source;
        this.url = url;
        this.hwEncode = hwEncode;
        this.statusCallback = statusCallback;




        if (height == 720) {
            resolutionLevel = 3;
        } else {
            if (height >= 1080) {
                resolutionLevel = 4;
            } else {
                resolutionLevel = 1;
            }
        }

        this.settingsIconOn = settingsIconOn;
        startStreamer();
    }


    @Override
    protected void showNotification() {
        super.showNotification();
        createPopup();
    }

    /**
     * Landscape follows the current display rotation. Example: 270 % 180 = 90, so the streamer
     * starts in landscape.
     */
    public synchronized void startStreamer() {
        rotation = getDeviceRotation();
        boolean landscape = rotation % 180 != 0;

        streamer  = new KSYScreenStreamer(this, resolutionLevel, true ,hwEncode, landscape);
        streamer.setUrl(url);
        //set video bitrate and fps

        streamer.setTargetFps(fps);




        // Passes 80%, 100% and 10% of videoBitrate: 1920, 2400 and 240 with the default.
        streamer.setVideoKBitrate(videoBitrate * 8 / 10 , videoBitrate , videoBitrate * 1 / 10);


        streamer.setAudioKBitrate(audioBitrate);
        //set encode method
        streamer.setEncodeMethod(encodeMethod);
        //set encode profile
        streamer.setVideoCodecId(videoCodecId);
        streamer.setVideoEncodeScene(encodeScene);
        streamer.setVideoEncodeProfile(encodeProfile);


        streamer.setAudioChannels(stereoAudio?2:1);
        streamer.setEnableAudioNS(false);
        streamer.setMuteAudio(false);

        streamer.setIsRotationPreview(true);

        streamer.setEnableAutoRestart(true, 3000);

        streamer.setOnInfoListener(new KSYScreenStreamer.OnInfoListener() {
            // These flags belong to the listener instance, so each startStreamer call begins with
            // a fresh handshake.
            boolean firstStart = true;
            boolean captureStarted = false;
            boolean infoReceived = false;
            @Override
            public void onInfo(int what, int msg1, int msg2) {
                // Code 0 is the only info code handled; onStreamReady fires on every such event.
                if (what == 0) {
                    infoReceived = true;
                    // Capture may already have been reported; then startCapture runs again now
                    // that both flags are set, so either arrival order shows the popup.
                    if(infoReceived && captureStarted) startCapture();

                    if(statusCallback != null) statusCallback.onStreamReady();
                }
            }

            @Override
            public void onReadyShowCounter(int count) {
                try {
                    Intent setIntent = new Intent(Intent.ACTION_MAIN);
                    setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    setIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(setIntent);

                } catch (Exception e){}

                if(source != null && source.equals("facebook")) {


                    new CountdownOverlay(ScreenKSYRecoderService.this).setCallback(new CountdownOverlay.DismissCallback() {
                        @Override
                        public void onDismiss() {

                        }
                    });
                }
            }


            @Override
            public void startCapture() {
                Log.e("mun", "startCapture");
                captureStarted = true;
                if(infoReceived && captureStarted) {

                    if(!isPopupAttached()) {
                        hideNotification();

                        showNotification();
                    }

                    // The orientation listener is started once per listener instance, so later
                    // capture restarts do not register more sensor listeners.
                    if(firstStart) {
                        firstStart = false;
                        startOrientationListener();
                    }

                }
            }
        });

        streamer.setOnErrorListener(new KSYScreenStreamer.OnErrorListener() {
            @Override
            public void onError(int what, int msg1, int msg2) {
                // Only these two codes reach statusCallback; any other error code is ignored.
                if(what == -2007){
                    if(statusCallback != null) statusCallback.onNetworkError();
                }else if(what == -2008){
                    if(statusCallback != null) statusCallback.onEncoderError();
                }
            }
        });

        streamer.setOnLogEventListener(new StatsLogReport.OnLogEventListener() {
            @Override
            public void onLogEvent(StringBuilder singleLogContent) {

            }
        });










        streamer.startStream();
    }



    /**
     * Shows the watermark and mutes audio together. A null streamer ends in the catch and is only
     * logged.
     */
    public void showMutedWatermark () {
        try {
            streamer.showWaterMarkLogo("assets://bg.png", 0, 0, 1f, 1f, 1.0f);
            streamer.setMuteAudio(true);
        } catch (Exception e) {
            Logger.log("munzz", e.toString());
        }
    }


    /**
     * After the countdown is dismissed, the watermark is hidden unless the overlay's screen toggle
     * is on. Mute follows overlay.muteOn, or turns off when there is no overlay. Then the
     * screenshot loop starts 10000 ms later.
     */
    public void refreshMuteState() {
        new CountdownOverlay(this).setCallback(
                new CountdownOverlay.DismissCallback() {
                    @Override
                    public void onDismiss() {
                        try {
                            if(overlay !=null && !overlay.screenOn) {
                                streamer.hideWaterMarkLogo();
                            } else if(overlay == null){
                                streamer.hideWaterMarkLogo();
                            }

                            if(overlay != null) {
                                streamer.setMuteAudio(overlay.muteOn);
                            } else if(overlay == null){
                                streamer.setMuteAudio(false);
                            }

                        } catch (Exception e) {
                            Logger.log("munzz", e.toString());
                        }
                        try {
                            handler.postDelayed(screenshotTask, 10000);
                        } catch (Exception e) {
                        }
                    }
                }
        );
    }



    /**
     * When overlay is null the lookup throws, so the call does nothing.
     */
    public void setSettingsIconOn() {
        try {
            ImageView btn =overlay.findViewById(R.id.btn_menu);
            btn.setImageResource(R.drawable.settings_popup_on);
        } catch (Exception e) {

        }
    }

    /**
     * A non-null parent means the popup is still added to a window.
     */
    protected boolean isPopupAttached() {
        if(overlay == null) return false;
        return overlay.getParent() != null;
    }

    /**
     * Builds a fixed path, so each capture overwrites the last one. A capture is requested only
     * while the streamer records. The callback scales to 1280x720 in landscape or 720x1280 in
     * portrait and writes a JPEG at quality 100. It recycles both bitmaps and uploads the file as
     * a YouTube thumbnail when that manager is ready. It then deletes the file whether or not the
     * upload ran.
     */
    public void takeScreenshot() {
        final File dirfile;
        String targetPath = "";
        File externalFile = getExternalFilesDir(null);
        // Without external storage the path is just "/screen.jpg", relative to the filesystem
        // root.
        if (externalFile != null) {
            targetPath = externalFile.getAbsolutePath() + "/screenshots/";
            dirfile = new File(targetPath);
            if (!dirfile.exists()) dirfile.mkdirs();
        }
        String fileName = "/screen";
        targetPath += fileName + ".jpg";
        final File screenshotFile = new File(targetPath);
        if(streamer != null && streamer.isRecording()) {
            streamer.requestScreenShot(new GLRender.ScreenShotListener() {
                @Override
                public void onBitmapAvailable(Bitmap bitmap) {
                    BufferedOutputStream bos = null;
                    Bitmap scaled = null;
                    try {
                        if(streamer.getIsLandspace()){
                            scaled = BitmapScaler.scaleBitmap(bitmap, 1280, 720);
                        } else {
                            scaled = BitmapScaler.scaleBitmap(bitmap, 720, 1280);
                        }

                        bos = new BufferedOutputStream(new FileOutputStream(screenshotFile.getAbsolutePath()));
                        if (scaled != null)
                            scaled.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    } catch (Exception e) {
                    } finally {
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (scaled != null) {
                            try {
                                scaled.recycle();
                            } catch (Exception e) {
                            }
                        }
                        if (bitmap != null) {
                            try {
                                bitmap.recycle();
                            } catch (Exception e) {
                            }
                        }
                    }
                    try {
                        if (screenshotFile != null && screenshotFile.exists() && YouTubeLiveManager.getInstance() != null && YouTubeLiveManager.getInstance().isReady()) {
                            YouTubeLiveManager.getInstance().uploadThumbnail(screenshotFile);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        screenshotFile.delete();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Captures only when an overlay exists with its screen toggle off. It reschedules itself every
     * 30000 ms either way, until stopCasting removes its callbacks.
     */
    Runnable screenshotTask = new Runnable() {

        @Override
        public void run() {

            try {
                if(overlay != null && !overlay.screenOn ) takeScreenshot();
            } catch (Exception e){}
            try {
                handler.postDelayed(this, 30000);
            } catch (Exception e ) {}
        }

    };


    public interface StreamCallback {
        void onStreamReady();
        void onNetworkError();
        void onEncoderError();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }



}
