/*
 * Takes a screenshot of the device screen and hands it to the live manager as a thumbnail.
 * onCreate starts a looper thread that owns the shared handler, then 300 ms later asks the user
 * for screen-capture consent. When consent yields a projection, a screenshots folder is made under
 * the app's external files directory, and after another 300 ms a virtual display feeds the screen
 * into an ImageReader. The image listener writes the frame as a JPEG, tears the display down and
 * stops the projection. In the background it then uploads the file if the live manager is ready,
 * deletes it, and the activity finishes.
 */
package com.pelrerel.cast.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.YouTubeLiveManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class ScreenCaptureActivity_Backup extends BaseActivity {

    private int densityDpi;
    /**
     * Set on the capture thread after that thread starts; the projection callback and image
     * listener run on its looper.
     */
    private Handler handler;
    private Display display;

    /**
     * Pairs the consent request in onCreate with its result in onActivityResult.
     */
    private final int REQUEST_CODE = 100;

    private void setupVirtualDisplay() {
        //get width and height
        Point size = new Point();
        // The reader and the virtual display both use the full display size, so each frame is
        // screenWidth x screenHeight pixels.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        //start capture reader
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        virtualDisplay = mediaProjection.createVirtualDisplay(captureName, screenWidth, screenHeight,
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, handler);
        // Frames rendered into the reader's surface call the listener on the capture handler.
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), handler);
    }

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private String captureName = "ScreenCapture";
    private String screenshotDir;
    /**
     * Numbers the output file name and advances after each written frame.
     */
    private int imageCount = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        // No projection means no consent was given, and nothing is set up.
        if (mediaProjection == null) {
            return;
        }

        // Null when external storage is unavailable; that case, or a folder that cannot be
        // created, ends the activity with a toast.
        File screenshotDirFile = getExternalFilesDir(null);
        if(screenshotDirFile!=null){
            screenshotDir = screenshotDirFile.getAbsolutePath()+"/screenshots/";
            File file = new File(screenshotDir);
            if(!file.exists() && !file.mkdirs()){
                Toast.makeText(getActivity(), R.string.wait_action, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }else {
            Toast.makeText(getActivity(), R.string.wait_action, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            // Runs after 300 ms; any failure while reading the display or creating the virtual
            // display ends the activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        densityDpi = metrics.densityDpi;
                        display = getWindowManager().getDefaultDisplay();
                        // Registered before the display is created, so a later projection stop
                        // runs the cleanup in ProjectionCallback.
                        mediaProjection.registerCallback(new ProjectionCallback(), handler);
                        setupVirtualDisplay();
                    }catch (Exception e){
                        finish();
                    }
                }
            }, 300);
        }catch (Exception e){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_capture);

        getSupportActionBar().hide();

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // capture callbacks run on this looper thread
        new Thread(){

            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }

        }.start();

        // Consent is requested 300 ms after creation, from the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        // Ends the capture thread and frees the reader's buffers once the screen is gone.
        if (handler != null) {
            // quitSafely lets already-due messages run before the capture thread's loop ends.
            handler.getLooper().quitSafely();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        super.onDestroy();
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Cleanup runs on the capture thread: releases the display, detaches the listener so
            // no more frames are handled, and unregisters this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                    }
                    mediaProjection.unregisterCallback(ProjectionCallback.this);
                }
            });
        }
    }

    private int screenWidth;
    private int screenHeight;

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public synchronized void onImageAvailable(ImageReader reader) {
            Bitmap bitmap = null;
            FileOutputStream fos = null;
            Image image = null;
            String path = "";
            try {
                image = reader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Bytes in each row beyond the visible pixels. Example: width 1080,
                    // pixelStride 4, rowStride 4352 gives 4352 - 4320 = 32 bytes, i.e. 8 extra
                    // pixels, so the bitmap is 1088 wide and its rows line up with the buffer for
                    // copyPixelsFromBuffer.
                    int rowPadding = rowStride - pixelStride * screenWidth;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    // write images
                    path = screenshotDir + "/myscreen_" + imageCount + ".jpg";
                    try{
                        if(new File(path).exists()){
                            new File(path).delete();
                        }
                    }catch (Exception e){
                    }
                    fos = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    imageCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Stream, bitmap and image are released whether or not the write succeeded;
                // closing the image hands its buffer back to the reader.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }
            }

            // After one callback the display is released and the listener cleared, so capture ends
            // here even if no frame was acquired or the write failed.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
            }

            // Empty when no image was written; the exists check below then skips the upload.
            final String savedPath = path;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaProjection != null) {
                        // Stopping the projection also triggers ProjectionCallback.onStop.
                        mediaProjection.stop();
                    }
                    SetApplication.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(savedPath);
                            try {
                                // Uploads only when the file exists and the live manager is ready;
                                // upload errors are swallowed.
                                if(file.exists() && YouTubeLiveManager.getInstance()!=null && YouTubeLiveManager.getInstance().isReady()) {
                                    YouTubeLiveManager.getInstance().uploadThumbnail(file);
                                }
                            } catch (Exception e) {

                            }
                            // The screenshot is deleted afterwards, whether or not it was
                            // uploaded.
                            file.delete();
                        }
                    });
                    // Runs right after the upload is queued, so the activity closes without
                    // waiting for it.
                    finish();
                }
            });
        }
    }
}
