// Stand-in for the KSY screen streamer (a device and a renderer), written from ScreenKSYRecoderService's
// and PopupLayout's calls: nothing is captured, encoded or sent. It keeps the settings and state it is
// given and reports the start and its failures through the listeners the service sets, on the main thread:
// stream opened (info 0), the countdown before capture, capture started; or error -2007 (the URL can't be
// connected: not rtmp/rtmps) or -2008 (the encoder can't open: no video bitrate or frame rate). A requested
// screenshot is handed over on the renderer's thread, as the SDK's GL thread does.
package com.ksyun.media.diversity.screenstreamer.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.media.streamer.logstats.StatsLogReport;
import com.ksyun.media.streamer.util.gles.GLRender;

public class KSYScreenStreamer {
    public static final int INFO_STREAM_OPENED = 0;
    public static final int ERROR_CONNECT_FAILED = -2007, ERROR_ENCODER_FAILED = -2008;
    /** Seconds counted down between the opened stream and the capture start. */
    public static final int COUNTDOWN = 3;

    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);

        void onReadyShowCounter(int count);

        void startCapture();
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    public final Context context;
    public final int resolutionLevel;
    public final boolean audio, hwEncode;
    public boolean landscape, streaming, recording, released;
    public String url, waterMarkLogo;
    public float targetFps;
    public int videoInitKBitrate, videoMaxKBitrate, videoMinKBitrate, audioKBitrate, audioChannels;
    public int encodeMethod, videoCodecId, videoEncodeScene, videoEncodeProfile, autoRestartDelay;
    /** Screenshots requested, and those whose listener has returned. */
    public volatile int screenShots, screenShotsHandled;
    public boolean audioNS, muteAudio, rotationPreview, autoRestart;
    public OnInfoListener infoListener;
    public OnErrorListener errorListener;
    public StatsLogReport.OnLogEventListener logListener;

    public KSYScreenStreamer(Context context, int resolutionLevel, boolean audio, boolean hwEncode, boolean landscape) {
        this.context = context;
        this.resolutionLevel = resolutionLevel;
        this.audio = audio;
        this.hwEncode = hwEncode;
        this.landscape = landscape;
    }

    public void setUrl(String url) { this.url = url; }

    public void setTargetFps(float fps) { targetFps = fps; }

    public void setVideoKBitrate(int initKbps, int maxKbps, int minKbps) {
        videoInitKBitrate = initKbps;
        videoMaxKBitrate = maxKbps;
        videoMinKBitrate = minKbps;
    }

    public void setAudioKBitrate(int kbps) { audioKBitrate = kbps; }

    public void setEncodeMethod(int method) { encodeMethod = method; }

    public void setVideoCodecId(int id) { videoCodecId = id; }

    public void setVideoEncodeScene(int scene) { videoEncodeScene = scene; }

    public void setVideoEncodeProfile(int profile) { videoEncodeProfile = profile; }

    public void setAudioChannels(int channels) { audioChannels = channels; }

    public void setEnableAudioNS(boolean enable) { audioNS = enable; }

    public void setMuteAudio(boolean mute) { muteAudio = mute; }

    public void setIsRotationPreview(boolean rotate) { rotationPreview = rotate; }

    public void setEnableAutoRestart(boolean enable, int delayMs) {
        autoRestart = enable;
        autoRestartDelay = delayMs;
    }

    public void setIsLandspace2(boolean landscape) { this.landscape = landscape; }

    public boolean getIsLandspace() { return landscape; }

    public boolean isRecording() { return recording; }

    public void showWaterMarkLogo(String path, float x, float y, float w, float h, float alpha) { waterMarkLogo = path; }

    public void hideWaterMarkLogo() { waterMarkLogo = null; }

    public void setOnInfoListener(OnInfoListener listener) { infoListener = listener; }

    public void setOnErrorListener(OnErrorListener listener) { errorListener = listener; }

    public void setOnLogEventListener(StatsLogReport.OnLogEventListener listener) { logListener = listener; }

    public void startStream() {
        if (streaming) return;
        final int error = url == null || !url.matches("rtmps?://.+") ? ERROR_CONNECT_FAILED
                : videoMaxKBitrate <= 0 || targetFps <= 0 ? ERROR_ENCODER_FAILED : 0;
        streaming = error == 0;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error != 0) {
                    if (errorListener != null) errorListener.onError(error, 0, 0);
                    return;
                }
                // Each step is skipped once stopStream ran in an earlier callback.
                if (streaming && infoListener != null) infoListener.onInfo(INFO_STREAM_OPENED, 0, 0);
                if (streaming && infoListener != null) infoListener.onReadyShowCounter(COUNTDOWN);
                if (!streaming) return;
                recording = true;
                if (infoListener != null) infoListener.startCapture();
            }
        });
    }

    public void stopStream() {
        streaming = false;
        recording = false;
    }

    public void release() {
        stopStream();
        released = true;
        infoListener = null;
        errorListener = null;
        logListener = null;
    }

    /** Hands a frame of the stream's size (720p for level 3, 1080p for 4 and up, 480p otherwise) on the renderer's thread. */
    public void requestScreenShot(final GLRender.ScreenShotListener listener) {
        if (!recording || listener == null) return;
        screenShots++;
        int h = resolutionLevel >= 4 ? 1080 : resolutionLevel == 3 ? 720 : 480, w = h * 16 / 9;
        final Bitmap frame = landscape ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onBitmapAvailable(frame);
                } finally {
                    screenShotsHandled++;
                }
            }
        }, "GLRender").start();
    }
}
