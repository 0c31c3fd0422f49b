/*
 * Wraps runtime permission checks around `PermissionCallback`. If the permission is already held,
 * `onPermissionGranted` is called at once. Otherwise `onShowRationale` receives a runnable that
 * starts the system request only when the callback runs it. The outcome then arrives at the
 * activity under the given request code. With a null callback, a missing permission is never
 * requested.
 */
package com.pelrerel.cast.paging;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public interface PermissionCallback {

        /**
         * The runnable carries the real request, so the app can show its explanation first and run
         * the runnable afterwards.
         */
        void onShowRationale(Runnable runnable);

        void onPermissionGranted();
    }

    public static boolean hasPermission(Activity activity, String permName) {
        // Below Android 6.0 permissions are granted at install time, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, permName) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(final Activity activity, final String permissionName, final int requestCode, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
            // The callback gets the same request runnable whether or not the system advises
            // showing a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
                if (callback != null) callback.onShowRationale(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
                    }
                });
            } else {
                if (callback != null) callback.onShowRationale(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
                    }
                });
            }
        } else {
            if (callback != null) callback.onPermissionGranted();
        }

    }

    /**
     * Below Android 6.0, or when drawing over other apps is already allowed, the grant callback is
     * called. Otherwise the runnable opens the overlay settings screen, and the result comes back
     * through `onActivityResult`.
     */
    public static void requestOverlayPermission(final Activity activity, final int requestCode, PermissionCallback callback) {
        boolean shouldShowRationale = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) callback.onPermissionGranted();
            return;
        }
        if (!Settings.canDrawOverlays(activity)) {

            if (callback != null) callback.onShowRationale(new Runnable() {
                @Override
                public void run() {
                    // The "package:" URI opens the overlay setting for this app only.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, requestCode);
                }
            });
            shouldShowRationale = true;
        }
        // Keeps the grant callback from also firing after a rationale has been offered.
        if (!shouldShowRationale) {
            if (callback != null) callback.onPermissionGranted();
        }
    }

    public static void openAppSettings(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // These flags keep the settings screen out of the back stack and the recents list; the
        // user's return is reported under `requestCode`.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, requestCode);
    }
}
