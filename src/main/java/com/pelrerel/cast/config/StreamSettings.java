package com.pelrerel.cast.config;

/**
 * Settings of the floating camera's streamer. Resolution values use the streamer's levels as
 * ScreenKSYRecoderService does (3 = 720p, 4 = 1080p, 1 = the lowest); the small bubble uses the
 * lowest. Codec, scene and encode method match the screen streamer. A frame rate or bitrate of 0
 * leaves the streamer's own value.
 */
public class StreamSettings {
    public int previewResolution = 1;
    public int targetResolution = 1;
    public int cameraCaptureResolution = 1;
    public int videoCodecId = 1;
    public int videoEncodeScene = 2;
    public int encodeMethod = 2;
    public int videoEncodeProfile = 3;
    public int frameRate = 15;
    public int audioEncodeProfile = 1;
    public boolean stereo = false;
    /** kbps */
    public int videoBitrate = 800;
    /** kbps */
    public int audioBitrate = 48;
    /** 2 repeats the last frame when the camera sends none. */
    public int repeatFrameMode = 2;
    /** 1 = front camera. */
    public int cameraFacing = 1;
}
