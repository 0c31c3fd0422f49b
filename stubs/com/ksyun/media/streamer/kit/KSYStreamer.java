// Stand-in for the KSY camera streamer (a device and a renderer), written from PopupLayout's and
// ScreenKSYRecoderService's calls: no camera is opened and nothing is drawn or sent; it keeps the settings
// and the preview state it is given.
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * Settings here are only stored in public fields, and startCameraPreview, stopCameraPreview,
 * release and switchCamera only change flags or the facing value; in the SDK's streamer these
 * calls open, stop, free and switch the camera and its renderer.
 */
public class KSYStreamer {
    public static final int CAMERA_FACING_BACK = 0, CAMERA_FACING_FRONT = 1;

    public final Context context;
    public int previewResolution, targetResolution, cameraCaptureResolution;
    public int videoCodecId, videoEncodeScene, encodeMethod, videoEncodeProfile, audioEncodeProfile, audioChannels;
    public float previewFps, targetFps;
    public int videoInitKBitrate, videoMaxKBitrate, videoMinKBitrate, audioKBitrate;
    public boolean repeatLastFrame, frontCameraMirror, previewing, released;
    public int cameraFacing, rotateDegrees;
    public GLSurfaceView displayPreview;
    private final GLRender glRender = new GLRender();
    private final ImgTexFilterMgt filterMgt = new ImgTexFilterMgt();

    public KSYStreamer(Context context) {
        this.context = context;
    }

    public void setPreviewResolution(int resolution) { previewResolution = resolution; }

    public void setTargetResolution(int resolution) { targetResolution = resolution; }

    public void setCameraCaptureResolution(int resolution) { cameraCaptureResolution = resolution; }

    public void setVideoCodecId(int id) { videoCodecId = id; }

    public void setVideoEncodeScene(int scene) { videoEncodeScene = scene; }

    public void setEncodeMethod(int method) { encodeMethod = method; }

    public void setVideoEncodeProfile(int profile) { videoEncodeProfile = profile; }

    public void setPreviewFps(float fps) { previewFps = fps; }

    public void setTargetFps(float fps) { targetFps = fps; }

    public void setAudioEncodeProfile(int profile) { audioEncodeProfile = profile; }

    public void setAudioChannels(int channels) { audioChannels = channels; }

    public void setVideoKBitrate(int initKbps, int maxKbps, int minKbps) {
        videoInitKBitrate = initKbps;
        videoMaxKBitrate = maxKbps;
        videoMinKBitrate = minKbps;
    }

    public void setAudioKBitrate(int kbps) { audioKBitrate = kbps; }

    public void setEnableRepeatLastFrame(boolean enable) { repeatLastFrame = enable; }

    public void setCameraFacing(int facing) { cameraFacing = facing; }

    public void setFrontCameraMirror(boolean mirror) { frontCameraMirror = mirror; }

    public void setDisplayPreview(GLSurfaceView view) { displayPreview = view; }

    public void setRotateDegrees(int degrees) { rotateDegrees = degrees; }

    public void startCameraPreview() { previewing = true; }

    public void stopCameraPreview() { previewing = false; }

    public void release() {
        previewing = false;
        released = true;
    }

    public void switchCamera() {
        cameraFacing = cameraFacing == CAMERA_FACING_FRONT ? CAMERA_FACING_BACK : CAMERA_FACING_FRONT;
    }

    public GLRender getGLRender() { return glRender; }

    public ImgTexFilterMgt getImgTexFilterMgt() { return filterMgt; }
}
