// Stand-in for the KSY SDK's GL renderer, written from the app's calls: a handle the camera streamer hands
// to its filters, and the listener type of the streamers' screenshot request.
package com.ksyun.media.streamer.util.gles;

import android.graphics.Bitmap;

public class GLRender {
    public interface ScreenShotListener {
        void onBitmapAvailable(Bitmap bitmap);
    }
}
