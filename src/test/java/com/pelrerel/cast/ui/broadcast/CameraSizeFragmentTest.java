/*
 * Checks that CameraSizeFragment's sizeComparator sorts camera sizes by width plus height, largest
 * first; the sums here are 3000, 2000, 2000, 1120 and 320.
 */
package com.pelrerel.cast.ui.broadcast;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraSizeFragmentTest {

    /** Largest (width plus height) first; equal sums keep their order. */
    @Test
    @SuppressWarnings("unchecked")
    public void sizeComparatorOrdersCameraSizesLargestFirst() {
        // A camera is opened only because Camera.Size is an inner class and needs an instance; it
        // is released once sorted.
        Camera camera = Camera.open();
        List<Camera.Size> sizes = new ArrayList<>(Arrays.asList(camera.new Size(640, 480), camera.new Size(1920, 1080),
                camera.new Size(720, 1280), camera.new Size(176, 144), camera.new Size(1280, 720)));
        // List.sort is stable, so 720x1280 staying ahead of 1280x720 (both summing to 2000) shows
        // the comparator returns zero on equal sums.
        sizes.sort(new CameraSizeFragment().sizeComparator);
        camera.release();
        StringBuilder order = new StringBuilder();
        for (Camera.Size size : sizes) order.append(size.width).append('x').append(size.height).append(' ');
        assertEquals("1920x1080 720x1280 1280x720 640x480 176x144 ", order.toString());
    }
}
