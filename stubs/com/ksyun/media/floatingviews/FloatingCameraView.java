// Stand-in for the KSY demo's floating camera view, written from PopupLayout's calls: a plain FrameLayout
// that the floating-view manager shows as the camera bubble (it is the bubble's floating object).
package com.ksyun.media.floatingviews;

import android.content.Context;

import b.a.a.a.a.c_2;

public class FloatingCameraView extends c_2 {
    public FloatingCameraView(Context context) {
        super(context);
    }
}
