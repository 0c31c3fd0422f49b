/*
 * A fragment that only carries a public comparator callers can use to sort lists of Camera.Size.
 */
package com.pelrerel.cast.ui.broadcast;

import android.hardware.Camera;
import android.support.v4.app.Fragment;

import java.util.Comparator;

public class CameraSizeFragment extends Fragment {
    // Orders camera sizes from largest to smallest by width plus height.
    public Comparator sizeComparator = new Comparator() {
        public int compareSizes(Camera.Size size, Camera.Size size2) {
            // Example: 1920x1080 (sum 3000) against 1280x720 (sum 2000) gives -1, so the larger
            // comes first; 1080x1920 against 1920x1080 gives 0.
            return size.width + size.height < size2.width + size2.height ? 1 : size.width + size.height > size2.width + size2.height ? -1 : 0;
        }

        public int compare(Object obj, Object obj2) {
            return compareSizes((Camera.Size) obj, (Camera.Size) obj2);
        }
    };
}
